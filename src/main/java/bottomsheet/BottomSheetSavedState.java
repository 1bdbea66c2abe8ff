/*
 * A parcelable snapshot of five values taken from a BottomSheetBehavior. One constructor copies
 * them from a live behavior, writeToParcel writes them after the superclass state, and the Parcel
 * constructor reads them back in the same order. The three booleans travel as the ints 1 and 0.
 */
package bottomsheet;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import i.x2_2;

import n0.b_2;

public final class BottomSheetSavedState extends b_2 {

    public static final Parcelable.Creator<BottomSheetSavedState> CREATOR = new x2_2(1);
    public final int state;
    public final int peekHeight;
    public final boolean hideable;
    public final boolean fitToContents;
    public final boolean skipCollapsed;

    /**
     * The reads must mirror writeToParcel: state, peekHeight, then the three flags. Reordering
     * either side would shift every field after the change.
     */
    public BottomSheetSavedState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        this.state = parcel.readInt();
        this.peekHeight = parcel.readInt();
        int value = parcel.readInt();
        boolean enabled = true;
        boolean flag;
        // Only the int 1 reads as true, and any other value becomes false.
        if (value == 1) {
            flag = true;
        } else {
            flag = false;
        }

        this.hideable = flag;
        if (parcel.readInt() == 1) {
            flag = true;
        } else {
            flag = false;
        }

        this.fitToContents = flag;
        if (parcel.readInt() == 1) {
            flag = enabled;
        } else {
            flag = false;
        }

        this.skipCollapsed = flag;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.state);
        parcel.writeInt(this.peekHeight);
        parcel.writeInt(this.hideable ? 1 : 0);
        parcel.writeInt(this.fitToContents ? 1 : 0);
        parcel.writeInt(this.skipCollapsed ? 1 : 0);
    }

    public BottomSheetSavedState(BottomSheetBehavior behavior) {
        // The base state is AbsSavedState.EMPTY_STATE, so no parent view state is carried, only J,
        // d, b, G and H from the behavior.
        super(AbsSavedState.EMPTY_STATE);
        this.state = behavior.J;
        this.peekHeight = behavior.d;
        this.hideable = behavior.b;
        this.fitToContents = behavior.G;
        this.skipCollapsed = behavior.H;
    }
}
