/*
 * Robolectric tests for three UI helpers: the settings SwipeDismissConfigurer applies to a
 * SwipeDismissBehavior, DismissHandler passing queued requests to weakly held callbacks on the
 * main looper, and ExtendableSavedState surviving a Parcel round trip. The behavior's settings are
 * read by reflection through field(), which looks them up by name on the behavior's own class.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import androidx.customview.view.AbsSavedState;

import app.ui.state.ExtendableSavedState;
import app.ui.swipe.DismissHandler;
import app.ui.swipe.SwipeDismissConfigurer;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiPiecesTest {
    @Test
    public void swipeDismissConfigurerSetsAlphaDistancesAndDirection() throws ReflectiveOperationException {
        SwipeDismissBehavior<View> behavior = new SwipeDismissBehavior<>();
        // The configurer is built only for its effect on the behavior passed in; the instance
        // itself is not kept.
        new SwipeDismissConfigurer(behavior);
        // A delta of 0 demands the exact float values.
        assertEquals(0.1F, (float) field(behavior, "alphaStartSwipeDistance"), 0F);
        assertEquals(0.6F, (float) field(behavior, "alphaEndSwipeDistance"), 0F);
        assertEquals(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END, (int) field(behavior, "swipeDirection"));
    }

    @Test
    public void dismissRequestReachesItsCallbackOnTheMainLooper() {
        // A one-element array lets the lambda store the value it receives, because locals captured
        // by a lambda must be effectively final.
        int[] event = {-1};
        DismissHandler.DismissCallback callback = dismissed -> event[0] = dismissed;
        DismissHandler.DismissRequest request = new DismissHandler.DismissRequest();
        request.callbackRef = new WeakReference<>(callback);
        DismissHandler.DismissRequest gone = new DismissHandler.DismissRequest();
        // This request's reference is empty from the start, so the handler has no callback to
        // reach for it.
        gone.callbackRef = new WeakReference<>(null);
        DismissHandler dismissHandler = new DismissHandler();
        dismissHandler.handler.obtainMessage(0, request).sendToTarget();
        dismissHandler.handler.obtainMessage(0, gone).sendToTarget();
        // Both messages wait in the main looper's queue until idle runs them in posting order.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the live callback wrote to event, and handling the empty request afterwards left
        // its value in place.
        assertEquals(2, event[0]);
    }

    @Test
    public void savedStateCarriesItsExtrasThroughAParcel() {
        ExtendableSavedState state = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
        state.extras.put("first", bundle(1));
        state.extras.put("second", bundle(2));
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so the parcel is rewound before it is read back.
        parcel.setDataPosition(0);
        // Reading goes through CREATOR, the same path the framework takes when it restores state.
        ExtendableSavedState read = ExtendableSavedState.CREATOR.createFromParcel(parcel);
        assertEquals(2, read.extras.size());
        assertEquals(1, read.extras.get("first").getInt("value"));
        assertEquals(2, read.extras.get("second").getInt("value"));
    }

    private static Bundle bundle(int value) {
        Bundle bundle = new Bundle();
        bundle.putInt("value", value);
        return bundle;
    }

    /**
     * getDeclaredField finds only fields declared on the owner's exact class, not inherited ones;
     * setAccessible lifts the private access check.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
