package app.analytics

import android.content.Context
import android.net.Uri
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import org.json.JSONObject
import java.io.File

/**
 * Local record of the user's chat events per peer, in "qinghuan_chat_events_v1": the newest own
 * message the server confirmed (record) and the newest message read (markRead).
 *
 * R8 merged the image picker's result listener into this class: the (context, onSelect, 26) form
 * hands the picked media to onSelect as a list of Uris; a cancelled pick calls nothing.
 */
class AnalyticsStore(
    context: Context,
    private val onSelect: Function1<*, Unit>?,
    private val kind: Int,
) : OnResultCallbackListener<LocalMedia> {
    private val appContext: Context = context.applicationContext

    constructor(context: Context) : this(context, null, 0)

    private val prefs
        get() = appContext.getSharedPreferences("qinghuan_chat_events_v1", Context.MODE_PRIVATE)

    fun record(peerUserId: String, messageId: String, content: String) {
        val json = JSONObject().put("message_id", messageId).put("content", content)
        prefs.edit().putString("sent:$peerUserId", json.toString()).apply()
    }

    fun markRead(peerUserId: String, throughMessageId: String) {
        prefs.edit().putString("read:$peerUserId", throughMessageId).apply()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onResult(result: ArrayList<LocalMedia>?) {
        val callback = onSelect as? (List<Uri>) -> Unit ?: return
        val uris = result.orEmpty().mapNotNull { media ->
            val path = media.availablePath?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            if (path.startsWith("content://") || path.startsWith("file://")) Uri.parse(path) else Uri.fromFile(File(path))
        }
        callback(uris)
    }

    override fun onCancel() {
    }
}
