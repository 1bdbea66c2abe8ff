package f1;

/**
 * String building helper: a prefix followed by a number.
 */
public final class i_2 {
    private i_2() {
    }

    public static String o(int value, String prefix) {
        return prefix + value;
    }
}
