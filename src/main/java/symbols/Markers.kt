package symbols

/** Marker values that stand in for a stored null. */
object Markers {
    @JvmField
    val NULL = Any()
}
