/*
 * Receives the results of the activity's asynchronous work and applies them only while they still
 * belong to the current user and request. Mode 0 handles a fetched greeting audio file. Stale
 * results are dropped and their file deleted; otherwise a MediaPlayer is prepared asynchronously,
 * and its SollatixPreparedListener starts playback. The other modes store fetched settings,
 * reconcile local drafts or saved choices with them, and re-render. Each of these proceeds only
 * when activity.loadSlot.complete(userId) returns true and the request id is current. The stealth
 * branch also counts settingsKind down and ends loading only when it reaches zero.
 */
package app.settings

import android.media.MediaPlayer
import android.widget.Toast
import app.feed.ThresholdFilter
import app.playback.PlaybackCompletionListener
import app.tasks.CallbackDispatcher
import callbacks.MediaErrorListener
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteSollatixReview
import com.obdavio.qinghuan.network.RemoteSollatixSettings
import com.obdavio.qinghuan.network.RemoteChargeSettings
import com.obdavio.qinghuan.network.RemoteStealthSettings
import com.obdavio.qinghuan.settings.SocialPreferencesActivity
import java.io.File

/**
 * The mode fixes what arg holds: 0 an OperationResult, 1 sollatix settings, 2 charge settings,
 * anything else stealth settings. The secondary constructor uses mode 0.
 */
internal class SocialSettingsCallback(
    private val activity: SocialPreferencesActivity,
    private val userId: Long,
    private val requestId: Int,
    private val mode: Int,
) : (Any?) -> Unit {
    // Callbacks from async setting loaders.

    constructor(requestId: Int, activity: SocialPreferencesActivity, userId: Long) :
        this(activity, userId, requestId, 0)

    override fun invoke(arg: Any?) {
        when (mode) {
            0 -> {
                val result = arg as OperationResult
                // A mismatch with playbackGeneration, a different owner or an invalid session
                // makes this result stale. A Ready file is then deleted so it is not left on disk.
                if (requestId != activity.playbackGeneration || activity.ownerUserId != userId || !activity.isSessionValid()) {
                    if (result is Ready) {
                        result.file.delete()
                        return
                    }
                    return
                }
                // The request handle is cleared only for a current result, so a stale reply never
                // touches the handle of a newer request.
                activity.playbackRequest = ApiRequestHandle.NONE
                if (result is UserMessageFailure) {
                    Toast.makeText(activity, result.userMessage, Toast.LENGTH_SHORT).show()
                } else if (result is Ready) {
                    val file: File = result.file
                    activity.playbackFile = file
                    // The player is stored on the activity before preparation, so
                    // SollatixPreparedListener can check by identity that it is still the active
                    // player.
                    val player: MediaPlayer = MediaPlayer()
                    activity.mediaPlayer = player
                    val result2: Result<Unit> = runCatching {
                        player.setDataSource(file.absolutePath)
                        player.setOnPreparedListener(SollatixPreparedListener(activity, requestId, file))
                        player.setOnCompletionListener(PlaybackCompletionListener(activity, file, 2))
                        player.setOnErrorListener(MediaErrorListener(activity, file, 2))
                        player.prepareAsync()
                    }
                    // Only exceptions thrown during setup land here. Errors that come later, while
                    // preparing asynchronously, reach the MediaErrorListener set above.
                    if (result2.isFailure) {
                        activity.releasePlayer(player, file)
                        Toast.makeText(activity, "平台语音播放失败", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    throw kotlin.NoWhenBranchMatchedException()
                }
            }
            1 -> {
                val result = arg as ApiResult<RemoteSollatixSettings>
                // complete(userId) is called first, so it runs even when the request id turns out
                // not to be current.
                if (activity.loadSlot.complete(userId) && activity.isCurrentRequest(requestId)) {
                    activity.loading = false
                    if (result is ApiResult.Success) {
                        val value: RemoteSollatixSettings = result.value
                        activity.sollatixSettings = value
                        activity.settingsRepository.saveSollatixSettings(activity.ownerUserId, value)
                        // A local draft of each media kind is cleared once the fetched settings
                        // match it. An image match deletes the greeting image. A voice match
                        // deletes the voice file and updates the user store with
                        // ThresholdFilter(0, 1).
                        val collection: List<String> = listOf("image", "voice")
                        val iterator: Iterator<String> = collection.iterator()
                        while (iterator.hasNext()) {
                            val kind: String = iterator.next()
                            val draft: PendingMediaDraft? = activity.settingsRepository
                                .loadMediaDraft(activity.ownerUserId, kind)
                                ?.takeIf { !it.filePath.isBlank() }
                            if (draft != null && SocialPreferencesActivity.isLatestMediaMatch(value, draft)) {
                                activity.settingsRepository.clearMediaDraft(activity.ownerUserId, kind)
                                if (kind == "image") deleteGreetingImage(activity, activity.ownerUserId) else {
                                    deleteGreetingVoice(activity, activity.ownerUserId)
                                    activity.settingsRepository.userStore.update(activity.ownerUserId, ThresholdFilter(0, 1))
                                }
                                // uploadStatus is overwritten for each matched kind, so when both
                                // kinds match it is set twice to the same text.
                                activity.uploadStatus = "已从平台回读确认先前的媒体提交；本机草稿已经清理。"
                            }
                        }
                        // A non-blank draft is kept. Otherwise a latest review with status pending
                        // supplies its text, for example text X becomes the draft, while any other
                        // status falls back to effectiveText.
                        if (activity.greetingDraft.isBlank()) {
                            val review: RemoteSollatixReview? = value.latest?.takeIf { it.status == "pending" }
                            activity.greetingDraft = review?.text ?: value.effectiveText
                        }
                    } else if (result is ApiResult.Failure) {
                        activity.loadError = result.error.userMessage
                    } else {
                        throw kotlin.NoWhenBranchMatchedException()
                    }
                    activity.renderContent()
                }
            }
            2 -> {
                val result = arg as ApiResult<RemoteChargeSettings>
                if (activity.loadSlot.complete(userId) && activity.isCurrentRequest(requestId)) {
                    activity.loading = false
                    if (result is ApiResult.Success) {
                        val value: RemoteChargeSettings = result.value
                        activity.chargeSettings = value
                        // Saved charges survive only if all three are still valid options. One
                        // invalid value resets all three to the server's selection; for example, a
                        // saved video charge missing from options.video also replaces the message
                        // and voice charges.
                        if (activity.hasSavedCharges) {
                            if (!SettingsValidator.isValidChoice(activity.messageCharge, value.options.message) || !SettingsValidator.isValidChoice(activity.voiceCharge, value.options.voice) || !SettingsValidator.isValidChoice(activity.videoCharge, value.options.video)) {
                                activity.messageCharge = value.selected.message
                                activity.voiceCharge = value.selected.voice
                                activity.videoCharge = value.selected.video
                            }
                        } else {
                            activity.messageCharge = value.selected.message
                            activity.voiceCharge = value.selected.voice
                            activity.videoCharge = value.selected.video
                        }
                        // Clearing the flag means a later success here takes the server's
                        // selection unless the flag is set again.
                        activity.hasSavedCharges = false
                        val repository = activity.settingsRepository
                        repository.userStore.update(activity.ownerUserId, CallbackDispatcher(repository, value, 13))
                    } else if (result is ApiResult.Failure) {
                        activity.loadError = result.error.userMessage
                    } else {
                        throw kotlin.NoWhenBranchMatchedException()
                    }
                    activity.renderContent()
                }
            }
            else -> {
                val result = arg as ApiResult<RemoteStealthSettings>
                // Unlike modes 1 and 2, loading is not cleared right away here; it waits for
                // settingsKind to reach zero.
                if (activity.loadSlot.complete(userId) && activity.isCurrentRequest(requestId)) {
                    if (result is ApiResult.Success) {
                        activity.stealthSettings = result.value
                        if (activity.hasSavedStealth) {
                            // Saved hidden ids are kept only when allPositiveIntegers accepts
                            // them. Otherwise the server's stealth flag is taken and the set is
                            // emptied.
                            if (!SettingsValidator.allPositiveIntegers(activity.hiddenUserIds)) {
                                activity.stealth = result.value.stealth
                                activity.hiddenUserIds = emptySet()
                            }
                        } else {
                            activity.stealth = result.value.stealth
                            activity.hiddenUserIds = emptySet()
                        }
                        activity.hasSavedStealth = false
                        activity.settingsRepository.saveStealthSettings(activity.ownerUserId, result.value)
                    } else if (result is ApiResult.Failure) {
                        activity.loadError = result.error.userMessage
                    } else {
                        throw kotlin.NoWhenBranchMatchedException()
                    }
                    // settingsKind never goes below zero. For example, 2 becomes 1 with no render,
                    // while 1 becomes 0, which ends loading and renders.
                    if (activity.isCurrentRequest(requestId)) {
                        activity.settingsKind = (activity.settingsKind - 1).coerceAtLeast(0)
                        if (activity.settingsKind == 0) {
                            activity.loading = false
                            // A success sets stealthSettings, so this message appears only when no
                            // stealth data arrived and no other error was recorded.
                            if (activity.stealthSettings == null && activity.loadError.isBlank()) {
                                activity.loadError = "在线状态数据缺失"
                            }
                            activity.renderContent()
                        }
                    }
                }
            }
        }
    }
}
