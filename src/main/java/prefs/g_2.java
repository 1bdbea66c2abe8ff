package prefs;

public final class g_2 extends e_2 {
    // Anchor the guide is placed on.
    public d_2 s0;
    /**
     * Set by N and reported by y() and z(); b() clears it after using the fixed value once.
     */
    public boolean u0;
    // Orientation: 1 uses anchor H, otherwise anchor I.
    public int t0;
    /**
     * Begin offset; -1 means unset, and when set it takes precedence over r0 and p0.
     */
    public int q0 = -1;
    public int r0 = -1;
    /**
     * Fraction, used only when q0 and r0 are both -1; -1.0f means unset.
     */
    public float p0 = -1.0f;

    public g_2() {
        d_2 initialAnchor = this.I;
        this.s0 = initialAnchor;
        int index = 0;
        this.t0 = 0;
        // Q is left holding only s0, and every slot of P is set to s0, so each entry in both
        // refers to the one guide anchor.
        this.Q.clear();
        this.Q.add(this.s0);
        int length = this.P.length;
        while (index < length) {
            this.P[index] = this.s0;
            index++;
        }
    }

    @Override // q.e_2
    public final void M(o.c_2 system, boolean constraintHorizontal) {
        if (this.S == null) {
            return;
        }
        d_2 target = this.s0;
        system.getClass();
        int anchorSize = o.c_2.n(target);
        // With t0 equal to 1 the value goes to X and Y becomes 0; otherwise the two swap, so a
        // value of 120 gives X=0 and Y=120.
        if (this.t0 == 1) {
            this.X = anchorSize;
            this.Y = 0;
            H(this.S.i());
            K(0);
            return;
        }
        this.X = 0;
        this.Y = anchorSize;
        K(this.S.o());
        H(0);
    }

    /**
     * Because u0 is set here, the next b() uses this value instead of the offsets.
     */
    public final void N(int value) {
        this.s0.i(value);
        this.u0 = true;
    }

    public final void O(int orientation) {
        d_2 anchor;
        // Passing the current orientation changes nothing, leaving s0, Q and P as they were.
        if (this.t0 != orientation) {
            this.t0 = orientation;
            this.Q.clear();
            if (this.t0 == 1) {
                anchor = this.H;
            } else {
                anchor = this.I;
            }
            this.s0 = anchor;
            this.Q.add(this.s0);
            d_2[] anchors = this.P;
            int length = anchors.length;
            for (int i = 0; i < length; i++) {
                anchors[i] = this.s0;
            }
        }
    }

    @Override // q.e_2
    public final boolean c() {
        return true;
    }

    @Override // q.e_2
    public final d_2 g(int type) {
        // Types mapping to 1 or 3 return s0 only when t0 is 1, and 2 or 4 only when t0 is 0; any
        // other t0 returns null for every type.
        switch (o.e_2.c(type)) {
            case 1:
            case 3:
                if (this.t0 == 1) {
                    return this.s0;
                }
                return null;
            case 2:
            case 4:
                if (this.t0 == 0) {
                    return this.s0;
                }
                return null;
            default:
                return null;
        }
    }

    @Override // q.e_2
    public final boolean y() {
        return this.u0;
    }

    @Override // q.e_2
    public final boolean z() {
        return this.u0;
    }

    @Override // q.e_2
    public final void b(o.c_2 system, boolean constraintHorizontal) {
        f parent = (f) this.S;
        if (parent != null) {
            d_2 left = parent.g(2);
            d_2 right = parent.g(4);
            boolean isRtl = false;
            e_2 widget = this.S;
            if (widget != null && widget.o0[0] == 2) {
                isRtl = true;
            }
            // Orientation 0 reads parent anchors 3 and 5 and checks o0[1] instead of o0[0]; a
            // value of 2 there sets isRtl.
            if (this.t0 == 0) {
                left = parent.g(3);
                right = parent.g(5);
                e_2 widget2 = this.S;
                isRtl = widget2 != null && widget2.o0[1] == 2;
            }
            // A resolved value fixes the guide position directly.
            if (this.u0 && this.s0.c) {
                o.f solverVariable = system.k(this.s0);
                system.d(solverVariable, this.s0.c());
                int begin = this.q0;
                // When q0 is set, only the right-anchor call is added under isRtl; when only r0 is
                // set, both calls are; with neither, nothing more is added.
                if (begin != -1) {
                    if (isRtl) {
                        system.f(system.k(right), solverVariable, 0, 5);
                    }
                } else if (this.r0 != -1 && isRtl) {
                    o.f rightVariable = system.k(right);
                    system.f(solverVariable, system.k(left), 0, 5);
                    system.f(rightVariable, solverVariable, 0, 5);
                }
                // Once u0 is cleared, later b() calls fall back to q0, r0 or p0 until N is called
                // again.
                this.u0 = false;
                return;
            }
            int begin = this.q0;
            if (begin != -1) {
                o.f solverVariable2 = system.k(this.s0);
                system.e(solverVariable2, system.k(left), begin, 8);
                if (isRtl) {
                    system.f(system.k(right), solverVariable2, 0, 5);
                }
            } else {
                int end = this.r0;
                if (end != -1) {
                    o.f solverVariable3 = system.k(this.s0);
                    o.f rightVariable = system.k(right);
                    // The end offset is negated, so r0 = 20 passes -20.
                    system.e(solverVariable3, rightVariable, -end, 8);
                    if (isRtl) {
                        system.f(solverVariable3, system.k(left), 0, 5);
                        system.f(rightVariable, solverVariable3, 0, 5);
                    }
                } else {
                    float percent = this.p0;
                    if (percent != -1.0f) {
                        o.f solverVariable4 = system.k(this.s0);
                        o.f rightVariable = system.k(right);
                        o.b_2 row = system.l();
                        // The row takes the guide variable with -1.0 and the right anchor variable
                        // with p0, so p0 = 0.25 pairs 0.25 with the right anchor.
                        row.d.g(solverVariable4, -1.0f);
                        row.d.g(rightVariable, percent);
                        system.c(row);
                    }
                }
            }
        }
    }
}
