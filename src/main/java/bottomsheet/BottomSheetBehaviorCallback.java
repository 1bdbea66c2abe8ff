package bottomsheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.lang.ref.Reference;

import app.util2.a_2;

/**
 * A drag callback bound to one BottomSheetBehavior. It clamps vertical movement, decides whether a
 * view may be captured, and on release picks a target state number (3, 4, 5 or 6) that it hands
 * back through behavior.C. Horizontal position is pinned, and the top is bounded below by w() and
 * above by R when G is set, otherwise by E.
 */
public final class BottomSheetBehaviorCallback extends a_2 {

    public final BottomSheetBehavior behavior;

    public BottomSheetBehaviorCallback(BottomSheetBehavior behavior) {
        this.behavior = behavior;
    }

    /**
     * Returns the same upper bound that w uses when clamping the top.
     */
    @Override
    public final int C() {
        BottomSheetBehavior behavior = this.behavior;
        int range;
        if (behavior.G) {
            range = behavior.R;
        } else {
            range = behavior.E;
        }

        return range;
    }

    @Override
    public final void H(int state) {
        if (state == 1) {
            BottomSheetBehavior behavior = this.behavior;
            if (behavior.I) {
                behavior.A(1);
            }
        }

    }

    @Override
    public final void I(View view, int left, int top) {
        // Each new top offset is forwarded to behavior.t, and the left offset is not passed on.
        this.behavior.t(top);
    }

    // Picks the state to settle into from the release velocity and the sheet's position.
    @Override
    public final void J(View view, float xVelocity, float yVelocity) {
        // The target starts at 6 and is overwritten only by branches that choose 3, 4 or 5, so any
        // path that assigns nothing settles at 6.
        int targetState = 6;
        BottomSheetBehavior behavior = this.behavior;
        // A negative y velocity takes the last two branches. Everything inside this block has a
        // zero or positive y velocity.
        if (!(yVelocity < 0.0F)) {
            // With G set and B(view, yVelocity) true, a release with y above 500 that is more
            // vertical than horizontal goes to 5. For example, y = 800 and x = 100 gives 5, while
            // slower releases are decided by position.
            if (behavior.G && behavior.B(view, yVelocity)) {
                if (!(Math.abs(xVelocity) < Math.abs(yVelocity)) || !(yVelocity > 500.0F)) {
                    int top = view.getTop();
                    int hiddenOffset = behavior.R;
                    // The cut is the midpoint of w() and R. With w() at 100 and R at 1000 it is
                    // 550, so a top of 600 gives 5. A top of 300 gives 3 when b is set or when it
                    // is nearer w() than C; otherwise 6 stays.
                    if (top <= (behavior.w() + hiddenOffset) / 2) {
                        if (behavior.b || Math.abs(view.getTop() - behavior.w()) < Math.abs(view.getTop() - behavior.C)) {
                            targetState = 3;
                        }
                    } else {
                        targetState = 5;
                    }
                } else {
                    targetState = 5;
                }
            } else if (yVelocity != 0.0F && !(Math.abs(xVelocity) > Math.abs(yVelocity))) {
                int top;
                if (!behavior.b && Math.abs((top = view.getTop()) - behavior.C) < Math.abs(top - behavior.E)) {
                    // closer to the half-expanded offset: state 6 stays
                } else {
                    targetState = 4;
                }
            } else {
                // Zero velocity or a mostly horizontal release is decided from the current top
                // alone.
                int top = view.getTop();
                // With b set there are only two outcomes: 3 when the top is nearer B than E,
                // otherwise 4.
                if (behavior.b) {
                    if (Math.abs(top - behavior.B) < Math.abs(top - behavior.E)) {
                        targetState = 3;
                    } else {
                        targetState = 4;
                    }
                } else {
                    // Without b, a top above C is compared as a raw value against its distance to
                    // E, and 3 wins when it is smaller. A top at or below C gives 4 unless it is
                    // nearer C than E, in which case 6 stays.
                    int halfExpandedOffset = behavior.C;
                    if (top < halfExpandedOffset) {
                        if (top < Math.abs(top - behavior.E)) {
                            targetState = 3;
                        }
                    } else if (!(Math.abs(top - halfExpandedOffset) < Math.abs(top - behavior.E))) {
                        targetState = 4;
                    }
                }
            }
        } else if (!behavior.b) {
            int top = view.getTop();
            System.currentTimeMillis();
            if (top <= behavior.C) {
                targetState = 3;
            }
        } else {
            targetState = 3;
        }

        behavior.C(view, targetState, true);
    }

    @Override
    public final boolean O(View view, int pointerId) {
        BottomSheetBehavior behavior = this.behavior;
        int state = behavior.J;
        // No capture while J equals 1 or Y is set.
        if (state != 1 && !behavior.Y) {
            // When J is 3 and the pointer matches W, false is returned if the child referenced by
            // T can still scroll up (canScrollVertically(-1)).
            if (state == 3 && behavior.W == pointerId) {
                Reference scrollingRef = behavior.T;
                View scrollingChild;
                if (scrollingRef != null) {
                    scrollingChild = (View) scrollingRef.get();
                } else {
                    scrollingChild = null;
                }

                if (scrollingChild != null && scrollingChild.canScrollVertically(-1)) {
                    return false;
                }
            }

            System.currentTimeMillis();
            Reference viewRef = behavior.S;
            // Only the exact view held by S can be captured, compared by identity. A null
            // reference or a cleared one gives false.
            if (viewRef != null && viewRef.get() == view) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final int v(View view, int left) {
        // Always returns the current left, so horizontal drags do not move the view.
        return view.getLeft();
    }

    /**
     * Clamps the proposed top into the range from w() to the G-dependent bound. With 100 and 1000,
     * a proposed 50 becomes 100, 1200 becomes 1000, and 400 stays 400.
     */
    @Override
    public final int w(View view, int top) {
        BottomSheetBehavior behavior = this.behavior;
        int minTop = behavior.w();
        int maxTop;
        if (behavior.G) {
            maxTop = behavior.R;
        } else {
            maxTop = behavior.E;
        }

        if (top < minTop) {
            top = minTop;
        } else if (top > maxTop) {
            top = maxTop;
        }

        return top;
    }
}
