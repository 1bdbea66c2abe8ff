/*
 * Turns message and cancel requests into tasks on one executor shared by every instance, so they
 * run one at a time in the order they are submitted. Both methods drop the call unless the owner
 * id parses to a positive Long: "42" is queued, while "0" or "abc" returns early.
 */
package chat.cache

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Hands chat message work for a local user to a shared single-thread executor.
 */
class ChatSendQueue(context: Context) {
    /**
     * Holds the application context rather than the context passed in.
     */
    val appContext = context.applicationContext
    val executor: ExecutorService = EXECUTOR

    fun enqueueMessage(
        ownerUserId: String,
        peerUserId: String,
        requestId: String,
        messageType: String,
        payloadIdentity: String,
        textPreview: String?,
        state: String,
        versionTag: String?
    ) {
        // Only positive numeric user ids are queued
        val uid = ownerUserId.toLongOrNull()?.takeIf { it > 0L } ?: return
        // The task takes requestId before peerUserId, unlike this method's parameter order.
        val task = MessagePersistTask(
            this,
            uid,
            requestId,
            peerUserId,
            messageType,
            payloadIdentity,
            textPreview,
            state,
            versionTag
        )
        executor.execute(task)
    }

    fun cancelRequest(ownerUserId: String, requestId: String) {
        val uid = ownerUserId.toLongOrNull()?.takeIf { it > 0L } ?: return
        executor.execute(ReadUpdateTask(this, uid, requestId))
    }

    companion object {
        @JvmField
        val EXECUTOR = Executors.newSingleThreadExecutor()
    }
}
