package app.settings

/** A voice clip length as shown beside it: 8 → 8″, 75 → 1′15″. */
object VoiceDurationFormatter {
    @JvmStatic
    fun format(seconds: Int?): String {
        val total = (seconds ?: 0).coerceAtLeast(0)
        return if (total < 60) "$total″" else "${total / 60}′${total % 60}″"
    }
}
