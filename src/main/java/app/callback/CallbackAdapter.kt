/*
 * One object plays four roles, and owner must be the runtime type that the called method casts it
 * to. getMediaCacheDir needs a Context, onActivityResult needs the activity that matches type,
 * cancel needs an AtomicBoolean, and the insets and content methods need a View. onActivityResult
 * branches on type: 0 saves the poster, 1 and 4 follow a location-permission request, 5 and 9
 * upload a chosen avatar, and 7 handles the microphone permission. Any other type value, including
 * unlisted ones, is treated as the call-permission result of a CallActivity. Each branch casts
 * value to the result shape its launcher delivers: a Uri, an ActivityResult, a Boolean or a
 * permission map.
 */
package app.callback

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.content.ContextCompat
import app.auth.ProfileSetupCallback
import app.call2.CallMode
import app.dispatch.DispatchHolder
import app.feed.PendingQueue
import app.media.ChannelRef
import app.profile.AvatarResultHandler
import app.ui.widget.showTransientNotice
import app.util2.AppUtils
import com.obdavio.qinghuan.auth.ProfileSetupActivity
import com.obdavio.qinghuan.call.CallActivity
import com.obdavio.qinghuan.invite.InvitationPosterActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.people.NearbyActivity
import com.obdavio.qinghuan.profile.ProfileEditActivity
import com.obdavio.qinghuan.settings.SocialPreferencesActivity
import androidx.core.view.ContentInfoCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import h0.v0_2
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import screens.MainListener
import sollatix.LocationFetcher
import sollatix.LocationPermissionStore

/**
 * Shared activity-result callback, request handle, media cache directory provider and insets listener, selected by type.
 */
class CallbackAdapter(
    private val owner: Any,
    private val type: Int
) : ActivityResultCallback<Any?>, ApiRequestHandle, ChannelRef, OnApplyWindowInsetsListener {
    /**
     * This builds a path under the app cache directory each time it is called. Constructing a File
     * does not create the directory.
     */
    override fun getMediaCacheDir(): File = File((owner as Context).cacheDir, "qinghuan-media/image")

    override fun onActivityResult(value: Any?) {
        when (type) {
            0 -> {
                val activity = owner as InvitationPosterActivity
                // Nothing is written unless both a destination Uri and a rendered poster exist.
                // The work goes to the activity's executor instead of running on the main thread.
                val uri = value as Uri?
                val poster = activity.posterBitmap
                if (poster != null && uri != null) {
                    activity.executor.execute(androidx.emoji2.text.l_2(activity, uri, poster, 2))
                }
            }
            1 -> {
                val activity = owner as MainActivity
                (activity.promptPreferencesLazy.value as LocationPermissionStore).markRequestMade()
                // The request is marked as made before the outcome is known, and the result value
                // is never read. Permission is checked again directly, and either coarse or fine
                // is enough to start a location fetch.
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    (activity.locationHelperLazy.value as LocationFetcher).request(MainListener(activity, 1))
                }
            }
            // The result value is ignored here too. updateLocation and renderState work from the
            // current permission state.
            4 -> {
                val activity = owner as NearbyActivity
                activity.promptPreferences.markRequestMade()
                activity.updateLocation()
                activity.renderState()
            }
            5 -> {
                val activity = owner as ProfileEditActivity
                val result = value as ActivityResult
                // The picked image is read through AppUtils.getAvatarUri rather than from the
                // result intent. A cancelled pick, or a save or upload already in progress, stops
                // here.
                if (result.resultCode != Activity.RESULT_OK || activity.saving || activity.avatarUploading) return
                val uri = AppUtils.getAvatarUri(activity) ?: run {
                    showTransientNotice(activity.binding.root, "没有可上传的头像图片，请重新选择")
                    return
                }
                // Without a stored session, the user is sent to log in and nothing is uploaded.
                if (activity.getAuthStore().loadSession() == null) {
                    activity.redirectToLogin("登录已失效，请重新登录")
                    return
                }
                // The uploading flag is set before the request, so a second result arriving
                // meanwhile stops at the earlier check.
                activity.setAvatarUploading(true)
                activity.getApiClient().uploadImage(uri, AvatarResultHandler(activity, 0))
            }
            7 -> {
                val activity = owner as SocialPreferencesActivity
                val granted = value as Boolean
                if (granted) {
                    activity.showRecordDialog()
                } else {
                    Toast.makeText(activity, "未获得麦克风权限，无法录制招呼语音", Toast.LENGTH_SHORT).show()
                }
            }
            9 -> {
                val activity = owner as ProfileSetupActivity
                val result = value as ActivityResult
                if (result.resultCode != Activity.RESULT_OK) return
                // The preview is refreshed even while logging out or uploading; only the upload
                // itself is skipped in those states.
                activity.loadAvatarPreview()
                if (activity.loggingOut || activity.uploadingAvatar) return
                val uri = AppUtils.getAvatarUri(activity) ?: run {
                    showTransientNotice(activity.binding.root, "没有可上传的头像图片，请重新选择")
                    return
                }
                activity.setLoading(true)
                activity.apiClient.uploadImage(uri, ProfileSetupCallback(activity, 0))
            }
            else -> {
                val activity = owner as CallActivity
                val result = value as Map<*, *>
                // The microphone is always required, and the camera is added only for video calls.
                val required = mutableListOf(Manifest.permission.RECORD_AUDIO).apply {
                    if (activity.callMode() == CallMode.VIDEO) add(Manifest.permission.CAMERA)
                }
                // A permission counts as denied only if the result map lacks true for it and it is
                // not already granted. For example, in a video call with the map {RECORD_AUDIO:
                // true} and the camera granted earlier, nothing is denied and the call continues.
                val denied = required.firstOrNull { result[it] != true &&
                    ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
                if (denied != null) {
                    Toast.makeText(activity,
                        "需要麦克风${if (activity.callMode() == CallMode.VIDEO) "和摄像头" else ""}权限才能通话",
                        Toast.LENGTH_LONG).show()
                    // The pending action is cleared on denial, so it can never run after the
                    // screen closes.
                    activity.finish()
                    activity.pendingCallAction = null
                    return
                }
                // The action runs at most once and is cleared straight away.
                activity.pendingCallAction?.invoke()
                activity.pendingCallAction = null
            }
        }
    }

    override fun cancel() {
        val flag = owner as AtomicBoolean
        // compareAndSet lets only the first cancel pass this point; later calls find the flag
        // already true.
        if (flag.compareAndSet(false, true)) {
            synchronized(PendingQueue.lock) {
            }
        }
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val root = owner as View
        // Left and right padding are set to zero, and the insets are returned unconsumed so child
        // views still receive them.
        root.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
        return insets
    }

    /**
     * Returns false if the read-permission request throws. Otherwise it returns true only when
     * v0_2.g gives back null for the built content.
     */
    fun commitContent(holder: DispatchHolder, flags: Int, opts: Bundle?): Boolean {
        val target = owner as View
        var opts = opts
        val sdk = Build.VERSION.SDK_INT
        // Read-permission grant flag: request access before handing the content on.
        if (sdk >= 25 && (flags and 1) != 0) {
            try {
                (holder.delegate as InputContentInfoCompat).requestPermission()
            } catch (e: Exception) {
                // If the permission request fails, the content is not passed on at all.
                return false
            }
            val contentInfo = (holder.delegate as InputContentInfoCompat).unwrap() as Parcelable
            // The caller's bundle is copied rather than changed, and a new one is made when none
            // was given.
            opts = if (opts == null) Bundle() else Bundle(opts)
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", contentInfo)
        }
        val info = holder.delegate as InputContentInfoCompat
        // The clip holds only the content Uri, with the description taken from the same
        // InputContentInfoCompat.
        val clip = ClipData(info.description, ClipData.Item(info.contentUri))
        // androidx's builder takes the API 31 form from API 31 on and its own form below that.
        // Both receive the same clip and the value 2.
        val builder = ContentInfoCompat.Builder(clip, 2)
        // The link Uri and extras are copied onto the builder as given, so either can be null.
        builder.setLinkUri(info.linkUri)
        builder.setExtras(opts)
        return v0_2.g(target, builder.build()) == null
    }
}
