package core

import app.chat.PendingText
import callbacks.TextSendCoordinator
import chatflow.TextMessageSender
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.TextSendResult

/**
 * Settles a text send through the first commit's TextSendCoordinator: a success counts only when
 * the server echoes the request as the owner's plain text to the peer; network and parsing
 * failures keep the text pending (queued as FAILED_AMBIGUOUS) for a retry with the same id.
 */
class TextSendCallback(
    pending: PendingText,
    ownerUserId: String,
    targetUserId: String,
    sender: TextMessageSender,
    flightKey: String,
    callback: (ApiResult<*>) -> Unit,
) : (ApiResult<TextSendResult>) -> Unit by TextSendCoordinator(pending, ownerUserId, targetUserId, sender.manager, flightKey, callback)
