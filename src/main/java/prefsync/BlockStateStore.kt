package prefsync

import android.content.Context
import app.settings.BlacklistMirrorStore
import relations.BlockStateChanged

/** Carries block state changes into the signed-in user's local blacklist mirror. */
class BlockStateStore(context: Context) {
    private val mirror = BlacklistMirrorStore(context.applicationContext)

    fun publish(change: BlockStateChanged): Boolean = mirror.update { state ->
        state.copy(userIds = if (change.blocked) state.userIds + change.userId else state.userIds - change.userId)
    }
}
