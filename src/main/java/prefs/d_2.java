package prefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import r.m_2;

/**
 * Links to one target anchor and keeps the set of anchors linked to it, so connections are
 * recorded in both directions.
 */
public final class d_2 {
    // Anchor type.
    public final int e;
    // Margin.
    public int g;
    // Anchors connected to this one.
    public HashSet a;
    // Margin used when the target's widget is gone.
    public int h = Integer.MIN_VALUE;
    // Whether a resolved value is set.
    public boolean c;
    // Resolved value.
    public int b;
    // Anchor this one is connected to.
    public d_2 f;
    // Widget owning this anchor.
    public final e_2 d;
    /**
     * Created by h() on first use and reused after that.
     */
    public o.f i;

    public d_2(e_2 widgetOwner, int anchorType) {
        this.d = widgetOwner;
        this.e = anchorType;
    }

    // Connects this anchor to the given one; a null target resets the anchor.
    public final void a(d_2 toAnchor, int margin, int goneMargin) {
        if (toAnchor == null) {
            g();
            return;
        }
        this.f = toAnchor;
        // The target's set is created on first link; g() depends on this back-reference to unlink.
        if (toAnchor.a == null) {
            toAnchor.a = new HashSet();
        }
        HashSet hashSet = this.f.a;
        if (hashSet != null) {
            hashSet.add(this);
        }
        this.g = margin;
        this.h = goneMargin;
    }

    /**
     * Passes the owner of each dependent anchor to r.g_2.b with the same arguments; with no
     * dependents it does nothing.
     */
    public final void b(int n, ArrayList arrayList, m_2 group) {
        HashSet hashSet = this.a;
        if (hashSet != null) {
            Iterator it = hashSet.iterator();
            while (it.hasNext()) {
                r.g_2.b(((d_2) it.next()).d, n, arrayList, group);
            }
        }
    }

    // Resolved value, or 0 when none is set.
    public final int c() {
        return this.c ? this.b : 0;
    }

    // Effective margin: 0 for a gone owner, the gone margin when the target's widget is gone.
    public final int d() {
        if (this.d.f0 == 8) {
            return 0;
        }
        // Integer.MIN_VALUE means no gone margin is set. Example: margin 8, gone margin 16,
        // target's widget gone gives 16.
        int i = this.h;
        return (i != Integer.MIN_VALUE && this.f != null && this.f.d.f0 == 8) ? i : this.g;
    }

    // Whether the opposite anchor of any dependent anchor is connected.
    public final boolean e() {
        HashSet hashSet = this.a;
        if (hashSet != null) {
            Iterator it = hashSet.iterator();
            while (it.hasNext()) {
                d_2 widgetAnchor = (d_2) it.next();
                e_2 widget = widgetAnchor.d;
                int type = widgetAnchor.e;
                d_2 mainAnchor = null;
                int typeIndex = o.e_2.c(type);
                switch (typeIndex) {
                    case 0:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        break;
                    case 1:
                        mainAnchor = widget.J;
                        break;
                    case 2:
                        mainAnchor = widget.K;
                        break;
                    case 3:
                        mainAnchor = widget.H;
                        break;
                    case 4:
                        mainAnchor = widget.I;
                        break;
                    default:
                        // Any index outside 0 to 8 is treated as impossible.
                        throw new AssertionError(c_2.u(type));
                }
                if (mainAnchor.f()) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean f() {
        return this.f != null;
    }

    // Disconnects this anchor and clears its state.
    public final void g() {
        HashSet hashSet;
        d_2 anchor = this.f;
        // An empty set is dropped to null, so a null set keeps meaning "no dependents".
        if (anchor != null && (hashSet = anchor.a) != null) {
            hashSet.remove(this);
            if (this.f.a.size() == 0) {
                this.f.a = null;
            }
        }
        this.a = null;
        this.f = null;
        this.g = 0;
        this.h = Integer.MIN_VALUE;
        this.c = false;
        this.b = 0;
    }

    /**
     * Later calls call f() on the existing variable instead of creating a new one.
     */
    public final void h() {
        o.f variable = this.i;
        if (variable == null) {
            this.i = new o.f(1);
        } else {
            variable.f();
        }
    }

    /**
     * c() returns the value only after this call has set the flag.
     */
    public final void i(int value) {
        this.b = value;
        this.c = true;
    }

    @Override
    public final String toString() {
        return this.d.g0 + ":" + c_2.u(this.e);
    }
}
