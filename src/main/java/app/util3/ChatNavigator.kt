package app.util3

import android.content.Context
import android.content.Intent
import app.model.MediaExtraInfo
import com.luck.picture.lib.utils.MediaUtils
import com.obdavio.qinghuan.chat.ChatActivity

/** Opens the chat with a person. */
object ChatNavigator {
    @JvmStatic
    fun openChat(context: Context, personId: String) {
        context.startActivity(Intent(context, ChatActivity::class.java).putExtra("person_id", personId))
    }

    /** The mime type of a local media file, from its path (the picker library's reading). */
    @JvmStatic
    fun getMimeType(path: String): String = MediaUtils.getMimeTypeFromMediaUrl(path)

    @JvmStatic
    fun getImageInfo(context: Context, path: String): MediaExtraInfo = toInfo(MediaUtils.getImageSize(context, path))

    @JvmStatic
    fun getVideoInfo(context: Context, path: String): MediaExtraInfo = toInfo(MediaUtils.getVideoSize(context, path))

    @JvmStatic
    fun getAudioInfo(context: Context, path: String): MediaExtraInfo = toInfo(MediaUtils.getAudioSize(context, path))

    private fun toInfo(source: com.luck.picture.lib.entity.MediaExtraInfo): MediaExtraInfo = MediaExtraInfo().apply {
        width = source.width
        height = source.height
        duration = source.duration
        orientation = source.orientation
    }

    /**
     * The next value of the counter kept under key in the app's preferences (1 on the first call);
     * the new value is stored before it is returned. Callers serialize the read and the write.
     * Without a context there is nowhere to keep it, and 0 is returned.
     */
    fun getLong(context: Context?, key: String): Long {
        if (context == null) return 0L
        val prefs = context.getSharedPreferences("qinghuan_counters", Context.MODE_PRIVATE)
        val next = prefs.getLong(key, 0L) + 1
        prefs.edit().putLong(key, next).apply()
        return next
    }
}
