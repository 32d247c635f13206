package app.ui.swipe;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds a main-thread {@link Handler} that receives {@link DismissRequest}s
 * and notifies their {@link DismissCallback}.
 */
public class DismissHandler {

    public static DismissHandler instance;

    public final Object lock = new Object();
    /**
     * Bound to the main looper, so onDismiss always runs on the main thread. Only what == 0 is
     * handled; returning false passes other messages on to the default handling.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message message) {
            if (message.what != 0) {
                return false;
            }

            final DismissRequest request = (DismissRequest) message.obj;
            // Delivery holds lock, so it cannot interleave with other code synchronizing on the
            // same object.
            synchronized (lock) {
                if (request != null) {
                    final DismissCallback callback = request.callbackRef.get();

                    if (callback != null) {
                        // Drops the pending messages of this request
                        handler.removeCallbacksAndMessages(request);
                        callback.onDismiss(2);
                    }
                }

                return true;
            }
        }
    });

    /**
     * Defines a request of dismissal.
     */
    public static class DismissRequest {
        /**
         * Held weakly so a pending request does not keep its callback alive.
         */
        public WeakReference<DismissCallback> callbackRef;
    }

    /**
     * Defines a callback that receives the dismissal event.
     */
    public interface DismissCallback {
        /**
         * Called when dismissed
         *
         * @param event an event that indicated how it was dismissed
         */
        void onDismiss(int event);
    }
}
