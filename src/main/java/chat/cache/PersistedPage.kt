/*
 * Pairs a cached snapshot with the newest server message id; the overridden hashCode and toString
 * both use both fields.
 */
package chat.cache

data class PersistedPage(
    val newestServerMessageId: String?,
    val snapshot: CachedChatSnapshot,
) {
    override fun hashCode(): Int = snapshot.hashCode() * 31 + (newestServerMessageId?.hashCode() ?: 0)

    override fun toString(): String =
        "PersistedPage(snapshot=$snapshot, newestServerMessageId=$newestServerMessageId)"
}
