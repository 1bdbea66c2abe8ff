package app.chat

import com.obdavio.qinghuan.network.RemoteGiftMessage

/**
 * One message as the chat screen shows it. [content] holds the text, or the media URL of an image
 * or voice message; [duration] is in seconds and [timestamp] in milliseconds (0 = unknown). Ids of
 * messages known to the server carry a "server-" prefix.
 */
data class ChatMessage(
    val id: String,
    val mine: Boolean,
    val type: MessageType,
    val content: String,
    val duration: Int,
    val read: Boolean,
    val timestamp: Long,
    val canRevoke: Boolean,
    val contentHash: String,
    val etag: String,
    val mimeType: String,
    val byteSize: Long,
    val gift: RemoteGiftMessage?,
) {
    /** Cache key of the message's media: its content digest, blank when the server sent none. */
    val mediaKey: String
        get() = contentHash

    /** Cache key used when there is no digest: the message id. */
    val fallbackKey: String
        get() = id
}
