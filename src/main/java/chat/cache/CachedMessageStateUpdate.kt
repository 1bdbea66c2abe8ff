/*
 * The new status, read flag and update time for one server message.
 */
package chat.cache

data class CachedMessageStateUpdate(
    val serverMessageId: String,
    val messageStatus: String,
    val read: Boolean,
    val updatedAt: Long,
)
