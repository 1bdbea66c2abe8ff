package callbacks

import android.app.Activity
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.obdavio.qinghuan.support.CustomerServiceActivity

/**
 * Results for the support page's file input. Kind 0: the chooser or camera returned; the picked
 * documents, or else the captured photo or video, go to the page. Kind 1: the camera permission
 * answer; the chooser then opens, offering the camera only when it was granted.
 */
class FileChooserResultCallback<T>(val activity: CustomerServiceActivity, val kind: Int) : ActivityResultCallback<T> {
    override fun onActivityResult(result: T) {
        when (kind) {
            0 -> {
                val activityResult = result as? ActivityResult
                if (activityResult == null || activityResult.resultCode != Activity.RESULT_OK) {
                    activity.resetFileChooser(null)
                    return
                }
                val data = activityResult.data
                val picked = buildList {
                    val clip = data?.clipData
                    if (clip != null) {
                        for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(::add)
                    } else {
                        data?.data?.let(::add)
                    }
                }
                // With nothing picked, a capture counts only when the camera wrote its file.
                val captured = listOfNotNull(activity.cameraImageUri, activity.cameraVideoUri)
                    .filter { uri -> (activity.captureFiles[uri]?.length() ?: 0L) > 0L }
                val uris: List<Uri> = picked.ifEmpty { captured }
                activity.resetFileChooser(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
            }

            else -> {
                val params = activity.fileChooserParams
                if (params == null) {
                    activity.resetFileChooser(null)
                    return
                }
                activity.openFileChooser(params, result == true)
            }
        }
    }
}
