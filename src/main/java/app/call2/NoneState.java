/*
 * Singleton state value printed as "None", whose state lookup is delegated to ViewFinder. Every
 * NoneState compares equal and shares a fixed hash code, so extra instances behave like INSTANCE
 * in sets and maps.
 */
package app.call2;

import shared.ViewFinder;

public final class NoneState implements StateProvider {
    public static final NoneState INSTANCE = new NoneState();

    @Override
    public final CallIntentState getState() {
        return ViewFinder.stateOf(this);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return !(o instanceof NoneState) ? false : true;
    }

    @Override
    public final int hashCode() {
        return -1322020004;
    }

    @Override
    public final String toString() {
        return "None";
    }
}
