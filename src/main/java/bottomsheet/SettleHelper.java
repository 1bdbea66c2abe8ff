/*
 * Posts settleRunnable onto the sheet's view for the next animation frame and records the
 * requested state for it. While settling is true, later setState calls only overwrite state and
 * post nothing more, so at most one post is queued from here. Nothing in this class resets
 * settling.
 */
package bottomsheet;

import app.web.f;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import h0.v0_2;

import java.lang.ref.Reference;
import java.util.WeakHashMap;

public final class SettleHelper {
    public int state;
    public final f settleRunnable;
    public boolean settling;
    public final BottomSheetBehavior behavior;

    public SettleHelper(BottomSheetBehavior behavior) {
        this.behavior = behavior;
        this.settleRunnable = new f(this, 27);
    }

    public final void setState(int state) {
        BottomSheetBehavior behavior = this.behavior;
        Reference viewRef = behavior.S;
        // When S is null or its referent is gone, nothing happens, and the requested state is not
        // even stored.
        if (viewRef != null && viewRef.get() != null) {

            this.state = state;
            if (!this.settling) {
                View view = (View) behavior.S.get();
                WeakHashMap map = v0_2.a;
                view.postOnAnimation(this.settleRunnable);
                this.settling = true;
            }

        }
    }
}
