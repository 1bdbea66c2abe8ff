/*
 * Each instance carries the activity, a poster bitmap and a mode. Mode 0 changes views and so must
 * run on the main thread. Mode 1 and the remaining mode do MediaStore or file I/O and post their
 * outcome through runOnUiThread, so they are built to run off the main thread. Mode 0 is the only
 * one that stores the bitmap on activity.posterBitmap. Both write paths hand InvitePosterTask a
 * Uri, or null when anything fails.
 */
package app.callback

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.e_2
import androidx.core.content.FileProvider
import app.ui.widget.createCardLayout
import app.ui.widget.createGreetButton
import app.ui.widget.createStyledTextView
import app.ui.widget.createStyledTextViewDefault
import app.ui.widget.dpToPx
import app.util2.AppUtils
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.invite.InvitationPosterActivity
import java.io.File

/**
 * 邀请海报任务：mode 0 在主线程展示海报预览与保存/分享按钮；
 * mode 1 将海报写入系统相册（Pictures/清欢），先以 `IS_PENDING=1` 插入、写入成功后置 0，失败则删除占位条目；
 * 其余 mode 将海报写入缓存目录并生成分享用的 FileProvider Uri。
 * 后两种结果都回投到主线程的 [InvitePosterTask]。
 */
class PosterTask(
    val activity: InvitationPosterActivity,
    val bitmap: Bitmap?,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // A poster that finishes after the activity is closing touches no views. When it
                // is accepted, posterBitmap is set even if it is null.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.posterBitmap = bitmap
                    if (bitmap == null) {
                        activity.showErrorView()
                    } else {
                        // Old content is cleared first, so running this again replaces the preview
                        // instead of stacking a second one.
                        activity.binding.contentContainer.removeAllViews()
                        val card = createCardLayout(8, activity)
                        card.addView(
                            ImageView(activity).apply {
                                setImageBitmap(bitmap)
                                scaleType = ImageView.ScaleType.FIT_CENTER
                                // FIT_CENTER with adjustViewBounds keeps the poster's aspect ratio
                                // inside the fixed 520dp height.
                                adjustViewBounds = true
                                contentDescription = "清欢邀请海报预览，邀请码 ${activity.inviteCode}"
                                setBackgroundColor(Color.parseColor("#F7F1F5"))
                            },
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                dpToPx(520, activity),
                            ),
                        )
                        activity.binding.contentContainer.addView(card)
                        activity.binding.contentContainer.addView(
                            createStyledTextViewDefault(
                                activity,
                                "扫码可打开清欢邀请页并自动带入邀请码。海报只在本机生成，保存或分享前不会离开设备。",
                                11f,
                                "#817883",
                                17,
                                16,
                            ).apply {
                                minHeight = dpToPx(62, activity)
                            },
                        )
                        // Each button gets zero width and weight 1, so the two split the row
                        // evenly. Their 5dp margins together leave a 10dp gap between them.
                        activity.binding.contentContainer.addView(
                            LinearLayout(activity).apply {
                                orientation = LinearLayout.HORIZONTAL
                                addView(
                                    createStyledTextView(activity, "保存到相册", 14f, "#D92F79", true, 17).apply {
                                        setBackgroundResource(R.drawable.dynamic_more_background)
                                        isClickable = true
                                        isFocusable = true
                                        contentDescription = "保存邀请海报到相册"
                                        setOnClickListener(PosterClickListener(activity, 1))
                                    },
                                    LinearLayout.LayoutParams(0, dpToPx(54, activity), 1f).apply {
                                        marginEnd = dpToPx(5, activity)
                                    },
                                )
                                addView(
                                    createGreetButton(activity, "分享给好友", e_2(activity, 3)),
                                    LinearLayout.LayoutParams(0, dpToPx(54, activity), 1f).apply {
                                        marginStart = dpToPx(5, activity)
                                    },
                                )
                            },
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(62, activity)),
                        )
                    }
                }
            }
            // Only API 29 and above write to the gallery. On older devices the result is always
            // null and is reported like a failure.
            1 -> {
                val code = activity.inviteCode
                // The caller must pass a non-null bitmap for this mode; a null one throws.
                val savedBitmap = bitmap!!
                val result =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val values = ContentValues().apply {
                            // The display name uses whatever AppUtils.extractDigits returns for
                            // the invite code.
                            put(MediaStore.Images.Media.DISPLAY_NAME, "清欢邀请海报_${AppUtils.extractDigits(code)}.png")
                            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/清欢")
                            put(MediaStore.Images.Media.IS_PENDING, 1)
                        }
                        val resolver = activity.getContentResolver()
                        // If insert returns null, nothing is written and null is reported.
                        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        if (uri != null) {
                            val writeResult =
                                runCatching {
                                    // A null stream is turned into an exception, so it takes the
                                    // same cleanup path as a failed compress.
                                    resolver.openOutputStream(uri)?.use { out ->
                                        check(savedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                                    } ?: error("Unable to open gallery output")
                                    // Clearing the pending flag happens inside runCatching, so a
                                    // failed update also deletes the entry.
                                    resolver.update(
                                        uri,
                                        ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                                        null,
                                        null,
                                    )
                                }
                            if (writeResult.isSuccess) {
                                uri
                            } else {
                                // Deleting the placeholder means a failed save leaves no hidden,
                                // empty entry in the gallery.
                                resolver.delete(uri, null, null)
                                null
                            }
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                activity.runOnUiThread(InvitePosterTask(activity, result, 1))
            }
            else -> {
                // This stays null if the directory cannot be created or if any write step fails.
                var fileUri: Uri? = null
                val inviteDir = File(activity.cacheDir, "invitation")
                // exists() is checked first because mkdirs() returns false for a directory that
                // already exists.
                if (inviteDir.exists() || inviteDir.mkdirs()) {
                    val target = File(inviteDir, "invite_poster.png")
                    val temporary = File(inviteDir, "invite_poster.tmp")
                    // runCatching swallows the error, so this flag, set only after the rename
                    // succeeds, decides whether a Uri is built.
                    var written = false
                    runCatching {
                        temporary.outputStream().use { output ->
                            bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, output).let(::check)
                            output.fd.sync()
                        }
                        // The fixed name means each share overwrites the previous poster. The old
                        // file is deleted first so the rename is not blocked.
                        if (target.exists() && !target.delete()) error("Unable to replace poster")
                        if (!temporary.renameTo(target)) error("Check failed.")
                        written = true
                    }
                    if (written) {
                        fileUri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", target)
                    } else {
                        // Only the temporary file is removed here. If the old target was already
                        // deleted before the rename failed, no poster file is left.
                        temporary.delete()
                    }
                }
                activity.runOnUiThread(InvitePosterTask(activity, fileUri, 0))
            }
        }
    }
}
