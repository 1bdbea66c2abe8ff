/*
 * Provides two actions for real-person verification, chosen by mode. Mode 0 builds the API client.
 * Any other mode checks whether a photo is already picked: with none, it launches the picker,
 * whose result goes to RealPersonPhotoHandler in mode 0; with one, it asks for confirmation, and
 * the confirm button is handled by DialogClickHandler with mode 6.
 */
package app.profile

import app.callback.DialogClickHandler
import app.glide.PickedMediaUtils
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.profile.RealPersonVerificationActivity

internal class RealPersonSubmitAction(
    private val activity: RealPersonVerificationActivity,
    private val mode: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (mode) {
            // Lazily creates the activity's API client.
            0 -> return QinghuanApiClient(activity)
            else -> {
                // The first tap picks a photo. Once the picker handler sets imageUri, the next tap
                // asks to confirm the upload.
                if (activity.imageUri == null) {
                    PickedMediaUtils.launchPickerWithPermission(activity, 1, RealPersonPhotoHandler(activity, 0))
                } else {
                    StyledDialog(
                        activity,
                        DialogSpec(
                            "确认提交真人照片",
                            "照片将上传至清欢平台供人工审核。提交后请等待审核结果。",
                            null,
                            null,
                            -1,
                            null,
                            "确认提交",
                            DialogClickHandler(activity, 6),
                            "取消",
                            null,
                            true,
                            true,
                            null,
                        ),
                    ).show()
                }
                // invoke must return Any, so Unit is returned after either branch.
                return Unit
            }
        }
    }
}
