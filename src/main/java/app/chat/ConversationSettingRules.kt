package app.chat

/** Rules for a conversation's local settings. */
object ConversationSettingRules {
    private const val MAX_REMARK_LENGTH = 20

    /** A remark is trimmed, loses control characters and keeps at most 20 characters. */
    @JvmStatic
    fun sanitizeRemark(value: String): String =
        value.filterNot { Character.isISOControl(it) }.trim().take(MAX_REMARK_LENGTH)
}
