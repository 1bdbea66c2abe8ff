/*
 * Handles a tap on an album photo according to kind: 0 shows it large in a dialog titled with its
 * cover, review and like summary, 1 asks the API to make it the cover, and any other kind asks to
 * confirm deletion.
 */
package app.profile

import android.view.View
import android.widget.ImageView
import app.actions.DialogClickListener
import app.feed.ImageLoader
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.RemotePhoto
import com.obdavio.qinghuan.profile.AlbumActivity

class PhotoItemClickListener(@JvmField val activity: AlbumActivity, @JvmField val photo: RemotePhoto, @JvmField val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
            val meta = listOf(
                if (photo.isCover) "主页封面" else "个人相册",
                when (photo.reviewStatus) { "approved" -> "已通过"; "rejected" -> "未通过"; else -> "审核中" },
                "${photo.likeCount} 个赞"
            ).joinToString(" · ")
            val content = ImageView(activity).apply {
                ImageLoader.loadRemoteImage(activity, this, photo.imageUrl, R.drawable.remote_photo_placeholder)
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = "相册大图"
                // Converts a minimum height of 280dp to pixels through the activity.
                minimumHeight = activity.dpToPx(280)
            }
            StyledDialog(activity, DialogSpec(meta, null, content, null, -1, null, "关闭", null, null, null, true, true, null)).show()
        }
            1 -> {
            // 审核通过、尚未设为封面且当前无进行中的操作时才允许设为封面
            if (photo.reviewStatus != "approved" || photo.isCover || activity.deleting) return
            // The flag is set and the list redrawn before the request, so later taps fail the
            // check above until the flag is cleared.
            activity.deleting = true
            activity.renderPhotos()
            activity.apiClient.setPhotoCover(photo.id, AlbumResultHandler(activity, 2))
        }
            else -> {
            // The current cover gets a warning that another approved photo will take its place.
            val coverWarning = if (photo.isCover) "这是当前主页封面。删除后，清欢平台会选择下一张已通过审核的照片作为封面；相册也可以为空。" else "照片会从清欢平台相册删除，操作无法撤销。"
            // Only the confirm button acts, passing the photo to DialogClickListener with kind 2;
            // cancel just closes.
            StyledDialog(activity, DialogSpec("删除这张照片？", coverWarning, null, null, -1, null, "确认删除", DialogClickListener(activity, photo, 2), "取消", null, true, true, null)).show()
        }
        }
    }
}
