package ordinals

/** The ordinals 1..count of an enum kept as plain ints. */
object OrdinalTable {
    @JvmStatic
    fun values(count: Int): IntArray = IntArray(count) { it + 1 }
}
