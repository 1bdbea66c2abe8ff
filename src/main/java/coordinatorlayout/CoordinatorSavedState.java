/*
 * Saves the state of each child in a SparseArray keyed by int, alongside the superclass state.
 * writeToParcel writes a count, then the keys, then the states. The parcel constructor must read
 * them in that same order.
 */
package coordinatorlayout;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import i.x2_2;
import androidx.customview.view.AbsSavedState;

public final class CoordinatorSavedState extends AbsSavedState {
    public static final Creator<CoordinatorSavedState> CREATOR = new x2_2(6);
    public SparseArray<Parcelable> childStates;

    public CoordinatorSavedState(Parcelable parcelable) {
        super(parcelable);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        int i = 0;
        // A null childStates is written as count 0 with empty arrays, so reading it back gives an
        // empty SparseArray, not null.
        int size = this.childStates != null ? this.childStates.size() : 0;
        parcel.writeInt(size);
        int[] keys = new int[size];
        Parcelable[] states = new Parcelable[size];
        while (i < size) {
            keys[i] = this.childStates.keyAt(i);
            states[i] = this.childStates.valueAt(i);
            i++;
        }
        parcel.writeIntArray(keys);
        parcel.writeParcelableArray(states, flags);
    }

    public CoordinatorSavedState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        int readInt = parcel.readInt();
        int[] keys = new int[readInt];
        // readIntArray requires the array length to match the written one, and the count read just
        // before ensures it does.
        parcel.readIntArray(keys);
        Parcelable[] readParcelableArray = parcel.readParcelableArray(loader);
        this.childStates = new SparseArray<>(readInt);
        for (int i = 0; i < readInt; i++) {
            this.childStates.append(keys[i], readParcelableArray[i]);
        }
    }
}
