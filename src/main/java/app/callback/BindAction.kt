/*
 * Backs the invite-bind screen. Modes 0 and 1 only build and return a helper object for the
 * activity. Any other mode runs the submit flow: it validates the ID, locks the form through the
 * activity's submitting flag and inputs, re-encodes the chosen screenshot into a size-capped JPEG
 * in the cache, and passes its FileProvider Uri to the API client's uploadImage. Nothing here
 * clears submitting or re-enables the inputs, so that is left to the activity and to the upload's
 * result handler.
 */
package app.callback

import android.widget.Toast
import androidx.core.content.FileProvider
import app.auth.AuthSessionStore
import app.util2.AppHelper
import callbacks.ApiResultHandler
import com.obdavio.qinghuan.invite.InviteBindActivity
import com.obdavio.qinghuan.network.QinghuanApiClient
import java.io.File
import android.graphics.Bitmap

/**
 * 邀请绑定页的动作：mode 0 创建 API 客户端，mode 1 创建会话存储，
 * 其余 mode 校验用户ID、压缩邀约截图并上传以提交绑定申请。
 */
class BindAction(
    val activity: InviteBindActivity,
    val mode: Int,
) : Function0<Any> {
    override fun invoke(): Any {
        when (mode) {
            0 -> return QinghuanApiClient(activity)
            1 -> return AuthSessionStore(activity)
            else -> {
                // While a submission is in flight a second tap does nothing; Unit is returned
                // because only modes 0 and 1 return a real object.
                if (activity.submitting) return Unit
                val userId = activity.userIdInput.text.toString().trim()
                // The ID passes only when AppHelper.extractDigits returns the trimmed text
                // unchanged and that text is 1 to 12 characters long. An input the helper alters
                // fails, and so does an empty input.
                if (AppHelper.extractDigits(userId).length !in 1..12 || AppHelper.extractDigits(userId) != userId.trim()) {
                    activity.userIdInput.error = "请输入有效用户ID"
                    return Unit
                }
                val sourceUri = activity.selectedImageUri
                if (sourceUri == null) {
                    Toast.makeText(activity, "请选择邀约截图", Toast.LENGTH_SHORT).show()
                    return Unit
                }
                // The form is locked before compression starts, so the ID and screenshot cannot
                // change between validation and upload.
                activity.submitting = true
                activity.userIdInput.isEnabled = false
                activity.nicknameInput.isEnabled = false
                activity.proofView.isEnabled = false
                val compressed =
                    runCatching {
                        val bitmap =
                            BitmapLoader.decodeSampledBitmap(
                                activity,
                                sourceUri,
                            )
                        val directory = File(activity.cacheDir, "invite-proofs").apply { mkdirs() }
                        val output = File(directory, "pending-proof.jpg")
                        // Encoding goes to a .tmp file and is renamed only after the size check,
                        // so a half-written or oversized proof never sits under the final name.
                        val temporary = File(directory, "pending-proof.jpg.tmp")
                        var quality = 84
                        // 逐步降低 JPEG 质量，直到不超过 1.5MB 或质量低于 60
                        do {
                            temporary.outputStream().use { stream ->
                                check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream))
                                // The file is synced before its length is read and before it is
                                // renamed.
                                stream.fd.sync()
                            }
                            quality -= 8
                        } while (temporary.length() > 1_500_000 && quality >= 60)
                        bitmap.recycle()
                        // This fails if even quality 60 is above 1,500,000 bytes, or if the file
                        // is empty; either case ends in the compression-failed message.
                        check(temporary.length() in 1..1_500_000)
                        // A proof left from an earlier attempt is removed so it cannot block the
                        // rename.
                        output.delete()
                        check(temporary.renameTo(output))
                        FileProvider.getUriForFile(
                            activity,
                            "${activity.packageName}.fileprovider",
                            output,
                        )
                    }.getOrNull()
                if (compressed == null) {
                    activity.resetInputs("邀约截图压缩失败，请重新选择")
                } else {
                    activity.apiClient.value.uploadImage(
                        compressed,
                        ApiResultHandler(activity, userId, 1),
                    )
                }
                return Unit
            }
        }
    }
}
