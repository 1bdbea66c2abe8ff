package format

import java.math.BigDecimal
import java.math.RoundingMode

/** Coin amounts as shown in the coin log: at most two decimals, no trailing zeros. */
object AmountFormatter {
    @JvmStatic
    fun format(amount: Double): String =
        BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
