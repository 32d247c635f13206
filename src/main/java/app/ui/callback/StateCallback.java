/*
 * Notified when a sheet's transition starts and again when it ends.
 */
package app.ui.callback;

public interface StateCallback<S> {
    void onStart(S sheet);
    void onEnd(S sheet);
}
