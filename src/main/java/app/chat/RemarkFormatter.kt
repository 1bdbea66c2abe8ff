package app.chat

/** The name shown for a peer: the user's remark for them when set, else their display name. */
object RemarkFormatter {
    fun format(displayName: String, remarkName: String): String = remarkName.trim().ifEmpty { displayName }

    fun displayLabel(displayName: String, remarkName: String): String = format(displayName, remarkName)
}
