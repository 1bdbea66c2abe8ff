/*
 * Holds the state of one TRTC call: the shared cloud instance, the views, the remote user this
 * call expects, and flags that the cloud listener updates as room events arrive. The listener is
 * built first and the cloud second. The init block then registers the listener and turns on
 * automatic receipt of remote audio and video, so callbacks only start once cloud is set.
 */
package app.realtime

import android.content.Context
import app.call2.CallMode
import app.realtime2.CallStateUpdater
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud

internal class RealtimeCallSession(
    context: Context,
    val mode: CallMode,
    val expectedRemoteUserId: String,
    remoteView: TXCloudVideoView,
    val listener: CallStateUpdater,
) {
    private val cloudListener = RealtimeCloudListener(
        session = this,
        remoteVideoView = remoteView,
    )
    val cloud: TRTCCloud = run {
        TRTCCloud.setConsoleEnabled(false)
        TRTCCloud.setLogLevel(6)
        TRTCCloud.sharedInstance(context.applicationContext)
    }
    var previewView: TXCloudVideoView? = null
    var remoteView: TXCloudVideoView? = remoteView
    var remoteUserId: String? = null
    var remoteJoined: Boolean = false
    var frontCamera: Boolean = true

    init {
        cloud.addListener(cloudListener)
        cloud.setDefaultStreamRecvMode(true, true)
    }

}
