package chatflow

import com.obdavio.qinghuan.chat.ChatActivity

/**
 * Kind 0 refreshes the peer's presence (online state) every 4 seconds while the screen is resumed;
 * kind 1 ticks the recording overlay every second and ends a recording at 60 seconds by sending it.
 */
class ChatPollRunnable(private val activity: ChatActivity, private val kind: Int) : Runnable {
    override fun run() {
        val a = activity
        if (kind == 0) {
            if (!a.resumed || a.isFinishing) return
            if (!a.peerDetailLoading) a.loadPersonDetail(false)
            a.mainHandler.postDelayed(this, 4000L)
            return
        }
        if (a.voiceRecorder == null) return
        val seconds = a.recordingSeconds()
        if (seconds >= 60) {
            a.stopRecording(true)
            return
        }
        a.updateRecordingOverlay(seconds)
        a.mainHandler.postDelayed(this, 1000L)
    }
}
