package prefs;

/** Hash-code step for data classes: adds a long field's hash to the running value, then multiplies. */
public final class c_2 {
    private c_2() {
    }

    public static int d(long value, int hash, int multiplier) {
        return (hash + Long.hashCode(value)) * multiplier;
    }
}
