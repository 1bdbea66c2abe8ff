package textutil

/** Joins a message and the note appended to it. */
object TextJoin {
    @JvmStatic
    fun join(message: String, note: String): String = message + note
}
