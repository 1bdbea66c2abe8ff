/*
 * A Parcelable creator that picks what to build by a kind number. Only kind 6 is handled: it
 * yields CoordinatorSavedState objects and arrays. Any other kind throws IllegalStateException.
 */
package i;

import android.os.Parcel;
import android.os.Parcelable;

import coordinatorlayout.CoordinatorSavedState;

/**
 * Parcel creator shared by the saved states; kind 6 makes {@link CoordinatorSavedState}.
 */
@SuppressWarnings("unchecked")
public final class x2_2<T> implements Parcelable.ClassLoaderCreator<T> {
    public final int kind;

    public x2_2(int kind) {
        this.kind = kind;
    }

    @Override
    public T createFromParcel(Parcel parcel, ClassLoader loader) {
        if (kind == 6) {
            return (T) new CoordinatorSavedState(parcel, loader);
        }
        throw new IllegalStateException("No saved state of kind " + kind);
    }

    @Override
    public T createFromParcel(Parcel parcel) {
        // With no loader given, null is passed through the same kind dispatch.
        return createFromParcel(parcel, null);
    }

    @Override
    public T[] newArray(int size) {
        if (kind == 6) {
            return (T[]) new CoordinatorSavedState[size];
        }
        throw new IllegalStateException("No saved state of kind " + kind);
    }
}
