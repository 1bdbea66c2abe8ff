package app.text

/** A StringBuilder that starts with the given text. */
object StringBuilderHelper {
    @JvmStatic
    fun of(start: String?): StringBuilder = StringBuilder(start.orEmpty())

    @JvmStatic
    fun newBuilder(start: String?): StringBuilder = of(start)
}
