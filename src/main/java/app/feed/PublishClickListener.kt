/*
 * Handles three buttons of the publish screen by mode. Mode 0 closes the screen unless an upload
 * is running, mode 1 checks the text and then starts uploading images followed by publishing, and
 * any other mode opens the media picker.
 */
package app.feed

import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.glide.PickedMediaUtils
import com.obdavio.qinghuan.main.DynamicPublishActivity

class PublishClickListener(
    val activity: DynamicPublishActivity,
    val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> if (activity.uploading) {
                Toast.makeText(activity, "正在提交，请稍候", Toast.LENGTH_SHORT).show()
            } else {
                activity.finish()
            }
            1 -> {
                val text = activity.editor.text.toString().trim()
                if (text.isBlank()) {
                    activity.editor.error = "请输入动态内容"
                } else if (!activity.uploading) {
                    activity.uploading = true
                    (activity.binding.publishButton as TextView).text =
                        if (activity.mediaUris.isEmpty()) "发布中…" else "上传中…"
                    activity.updatePublishState()
                    activity.uploadImagesFrom(0, mutableListOf(), PublishResultCallback(activity, text, 0))
                }
            }
            else -> PickedMediaUtils.launchPickerWithPermission(activity, 1, PublishActivityCallback(activity, 0))
        }
    }
}
