/*
 * Handles the buttons of the greeting voice recording dialog, using the activity's recorder field
 * as the state that tells the clicks apart. In mode 0 with no recorder, a click starts a
 * MediaRecorder writing AAC audio into a temporary m4a file in the owner's media folder. It then
 * hands the recorder, file and start time to the activity. In mode 0 with a recorder already held,
 * a click calls stopRecording(true) and closes the dialog. Any other mode calls
 * stopRecording(false) and closes it.
 */
package app.settings

import android.content.DialogInterface
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.settings.SocialPreferencesActivity
import util.StringUtils
import java.io.File

class GreetingRecordClickListener(
    private val activity: SocialPreferencesActivity,
    private val dialog: StyledDialog,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                if (activity.recorder == null) {
                    if (activity.isSessionValid()) {
                        val userId = activity.ownerUserId
                        // require throws IllegalArgumentException for a zero or negative id, so a
                        // valid session must carry a positive owner id.
                        require(userId > 0L)
                        val filesDir: File = activity.filesDir
                        // The folder name comes from StringUtils.concat of the user id and the
                        // social_media/ suffix, so each user records into a separate directory.
                        val mediaDir = File(filesDir, StringUtils.concat(userId, "social_media/"))
                        val outputFile: File = File(mediaDir, "greeting_voice.tmp.m4a")
                        // Parent folders are created and any earlier temp file is removed, so
                        // every recording starts from a fresh file.
                        outputFile.parentFile?.mkdirs()
                        outputFile.delete()
                        // API 31 and later use the constructor that takes a Context.
                        val recorder: MediaRecorder = if (Build.VERSION.SDK_INT >= 31) {
                            MediaRecorder(activity)
                        } else {
                            MediaRecorder()
                        }
                        // MediaRecorder needs this order: source, then format, then encoder and
                        // its settings and output, then prepare before start. Any exception thrown
                        // along the way is captured in the Result.
                        val result: Result<Unit> = runCatching {
                            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                            recorder.setAudioEncodingBitRate(64_000)
                            recorder.setAudioSamplingRate(44_100)
                            recorder.setOutputFile(outputFile.absolutePath)
                            recorder.prepare()
                            recorder.start()
                        }
                        // On failure the recorder and partial file are discarded and the
                        // activity's fields are left unset, so a later click starts over.
                        if (result.isFailure) {
                            runCatching { recorder.release() }
                            outputFile.delete()
                            Toast.makeText(activity, "录音启动失败，请检查麦克风是否可用", Toast.LENGTH_SHORT).show()
                        } else {
                            activity.recorder = recorder
                            activity.recordingFile = outputFile
                            activity.recordStartMillis = SystemClock.elapsedRealtime()
                            // The positive and negative button labels are replaced while recording
                            // is running.
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).text = "结束并保存"
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text = "取消录音"
                            activity.mainHandler.post(activity.recordTimeoutTask)
                        }
                    }
                } else {
                    activity.stopRecording(true)
                    dialog.dismiss()
                }
            }
            else -> {
                activity.stopRecording(false)
                dialog.dismiss()
            }
        }
    }
}
