package app.ui.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

/**
 * Saved instance state that carries additional {@link Bundle} states,
 * stored by key next to the super state.
 */
public class ExtendableSavedState extends AbsSavedState {
    // Map with key: state key, value: Bundle state
    public final SimpleArrayMap<String, Bundle> extras;

    @Override
    public String toString() {
        // The identity hash tells instances apart in logs.
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " states=" + extras + "}";
    }

    // Concrete type creator
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR =
            new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
                @Override
                public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
                    return new ExtendableSavedState(in, loader);
                }

                @Override
                public ExtendableSavedState createFromParcel(Parcel in) {
                    // Without a loader, the super state is read with a null class loader.
                    return new ExtendableSavedState(in, null);
                }

                @Override
                public ExtendableSavedState[] newArray(int size) {
                    return new ExtendableSavedState[size];
                }
            };

    /**
     * Creates an instance state from parcelable.
     *
     * @param parcelable The super state
     */
    public ExtendableSavedState(final Parcelable parcelable) {
        super(parcelable);
        // Starts with no extras; bundles are added by key before the state is written.
        this.extras = new SimpleArrayMap<>();
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // The write order must match the Parcel constructor: super state, count, keys, then
        // bundles.
        parcel.writeParcelable(getSuperState(), flags);
        final int size = extras.size();

        // The reader needs this count to size its arrays before reading. Keys and bundles stay
        // aligned by index.
        parcel.writeInt(size);
        String[] keys = new String[size];
        Bundle[] states = new Bundle[size];

        for (int i = 0; i < size; i++) {
            keys[i] = extras.keyAt(i);
            states[i] = extras.valueAt(i);
        }

        parcel.writeStringArray(keys);
        parcel.writeTypedArray(states, 0);
    }

    /**
     * Restores the previous saved instance state.
     *
     * @param in The parcel to get the state from.
     * @param classLoader The class-loader for the state.
     */
    public ExtendableSavedState(final Parcel in, ClassLoader classLoader) {
        super(in, classLoader);

        // Both arrays must have exactly the written count, because readStringArray and
        // readTypedArray fill arrays that already exist.
        final int size = in.readInt();
        final String[] keys = new String[size];
        in.readStringArray(keys);

        final Bundle[] states = new Bundle[size];
        in.readTypedArray(states, Bundle.CREATOR);
        // The size hint avoids regrowing the map. With a duplicate key, the last bundle wins.
        final SimpleArrayMap<String, Bundle> extras = new SimpleArrayMap<>(size);

        for (int i = 0; i < size; i++) {
            extras.put(keys[i], states[i]);
        }

        this.extras = extras;
    }
}
