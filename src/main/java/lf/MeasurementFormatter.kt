package lf

/** Profile measurements (height in cm, weight in kg) as the edit form holds them: the leading whole number. */
object MeasurementFormatter {
    @JvmStatic
    fun format(value: String): String = value.trim().takeWhile { it.isDigit() }
}
