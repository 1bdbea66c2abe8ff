/*
 * Holds small numeric helpers: the quantity presets offered in the gift store dialog, a
 * rounding-up bits-to-bytes conversion, and a plain decimal formatter that shows a dash for
 * missing values.
 */
package callbacks;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class NumberUtils {
    /**
     * Ordered so a dialog item index selects a quantity directly.
     */
    public static final List presetValues = CollectionsKt.listOf(new Integer[]{1, 10, 52, 99});

    /**
     * Rounds up to whole bytes: 8 bits gives 1, 9 bits gives (9 + 7) / 8 = 2; zero or negative
     * input gives 0.
     */
    public static int bitsToBytes(int bits) {
        if (bits <= 0) {
            return 0;
        }
        return (bits + 7) / 8;
    }

    /**
     * Null, NaN and infinite inputs all produce the em dash; zero, including -0.0, becomes "0";
     * other values lose trailing zeros and never use exponent notation, so 2.50 gives "2.5" and
     * 1000.0 gives "1000".
     */
    public static String formatDecimal(Double d) {
        if (d == null || !(!Double.isNaN(d.doubleValue()) && !Double.isInfinite(d.doubleValue()))) {
            d = null;
        }
        if (d != null) {
            BigDecimal valueOf = BigDecimal.valueOf(d.doubleValue());
            if (valueOf != null) {
                // Zero is handled separately and always printed as a bare "0"; the other branch
                // strips zeros, so 1000.0 becomes 1E+3 internally, and toPlainString turns that
                // back into "1000".
                String plainString = valueOf.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0).toPlainString() : valueOf.stripTrailingZeros().toPlainString();
                if (plainString != null) {
                    return plainString;
                }
            }
        }
        return "—";
    }
}
