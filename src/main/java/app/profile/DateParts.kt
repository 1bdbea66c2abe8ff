/*
 * Orders dates by year, then by month, then by day, so a later year always sorts after an earlier
 * one.
 */
package app.profile

data class DateParts(val year: Int, val month: Int, val day: Int) : Comparable<DateParts> {
    override fun compareTo(other: DateParts): Int =
        compareValuesBy(this, other, DateParts::year, DateParts::month, DateParts::day)
}
