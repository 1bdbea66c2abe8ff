package app.media

import android.content.Context
import android.media.MediaRecorder
import androidx.annotation.RequiresApi

/** Makes the voice recorder; from API 31 MediaRecorder is bound to a context. */
object RecorderFactory {
    @JvmStatic
    @RequiresApi(31)
    fun createRecorder(context: Context): MediaRecorder = MediaRecorder(context)
}
