/*
 * Lays a dimming layer and a centered "审核中" label over an avatar's parent frame, and switches
 * between the current avatar and a pending one that is still under review. refreshAvatar first
 * syncs the review state from the stored session, then reads the pending URL from per-user
 * preferences. It then shows the overlay and loads that URL, or hides the overlay and shows the
 * normal avatar.
 */
package app.profile

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.auth.AuthSessionStore
import app.feed.ImageLoader
import app.qinghuan.share.ShareHelper
import app.util2.AppUtils
import com.obdavio.qinghuan.R

class AvatarReviewOverlay(
    private val activity: AppCompatActivity,
    parent: FrameLayout,
    private val avatarView: ImageView
) {
    /**
     * This black layer is about 61% opaque (alpha 155 of 255). It is not clickable and is hidden
     * from accessibility, so the label alone reports the status.
     */
    private val dimView = View(activity).apply {
        setBackgroundColor(Color.argb(155, 0, 0, 0))
        isClickable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * The label fills the parent like the dim layer, and its centered gravity puts the text in the
     * middle of the avatar area.
     */
    private val statusView = TextView(activity).apply {
        text = "审核中"
        setTextColor(Color.WHITE)
        textSize = 13f
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
        maxLines = 1
        contentDescription = "头像审核中"
    }

    init {
        // The dim layer is added first, so the label is drawn above it. Both views stay visible
        // from this point until refreshAvatar sets their visibility.
        parent.addView(dimView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        parent.addView(statusView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
    }

    fun refreshAvatar() {
        // The sync runs before the preferences read below, so that read sees the session's latest
        // review state.
        AuthSessionStore(activity).loadSession()?.user?.let { user ->
            ShareHelper.syncAvatarReviewStatus(activity, user)
        }

        val userId = ShareHelper.getCurrentUserId(activity)
        // A missing user id, a missing key and a value that is blank after trimming all give null,
        // and null means there is no pending avatar.
        val pendingUrl = userId
            ?.let { id -> activity.applicationContext
                .getSharedPreferences("profile_avatar_review_v1", Context.MODE_PRIVATE)
                .getString(ShareHelper.avatarReviewKey(id), null)
            }
            ?.trim()
            ?.takeIf(String::isNotBlank)
        val hasPendingAvatar = !pendingUrl.isNullOrBlank()

        dimView.visibility = if (hasPendingAvatar) View.VISIBLE else View.GONE
        statusView.visibility = if (hasPendingAvatar) View.VISIBLE else View.GONE

        if (pendingUrl.isNullOrBlank()) {
            AppUtils.showAvatar(activity, avatarView)
            avatarView.contentDescription = "当前头像"
        } else {
            // The placeholder follows the session user's gender. The cache owner includes the URL,
            // so each pending image is cached apart from the others and from the approved avatar.
            ImageLoader.loadRemoteImage(
                activity,
                avatarView,
                pendingUrl,
                AvatarResolver.resolveAvatar(R.drawable.remote_photo_placeholder, AuthSessionStore(activity).loadSession()?.user?.gender),
                cacheCategory = "avatar",
                cacheVersion = "pending-$pendingUrl"
            )
            avatarView.contentDescription = "当前头像，审核中"
        }
    }
}
