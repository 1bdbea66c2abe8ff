/*
 * Result handler, selected by kind, that applies an async result to a screen only while that
 * result is still current. Kind 0 merges a home feed fetch into the controller's per-route maps.
 * Kind 1 updates a matched person's price on the speed match screen, kind 2 finishes an album
 * photo upload, and other kinds continue Alipay binding. The generation argument guards against
 * stale results in kind 0, kind 1 and the last kind, while kind 2 uses it as the failed upload
 * count.
 */
package app.feed

import android.net.Uri
import android.widget.Toast
import sollatix.CallRouteKind
import sollatix.FeedResult
import sollatix.FetchFailed
import sollatix.FetchUpdated
import sollatix.PersonCache
import app.actions.SpeedMatchState
import app.alipay.AlipayAuthResult
import app.callback3.AlipayBindCallback
import app.glide.PickedMediaUtils
import com.obdavio.qinghuan.assets.AlipayBindActivity
import com.obdavio.qinghuan.match.SpeedMatchActivity
import com.obdavio.qinghuan.network.AlipayBindingPreparation
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.PhotoUploadResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemotePerson
import com.obdavio.qinghuan.profile.AlbumActivity
import com.obdavio.qinghuan.ui.StickyHeaderScrollView

class ResultCallback(
    private val generation: Int,
    private val kind: Int,
    val target: Any,
    val owner: Any
) : Function1<Any?, Any?> {

    /**
     * Kind 1 stores the activity as target and the person id as owner.
     */
    constructor(generation: Int, activity: SpeedMatchActivity, personId: String) : this(generation, 1, activity, personId)
    /**
     * Kind 2 carries failedCount in the generation slot and the picked items as owner.
     */
    constructor(activity: AlbumActivity, items: List<Uri>, failedCount: Int) : this(failedCount, 2, activity, items)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> {
            val controller = target as HomeController
            val route = owner as CallRouteKind
            val result = arg as FeedResult
            val errors = controller.emptyHints as MutableMap<CallRouteKind, String>
            val pages = controller.recommendedByKind as MutableMap<CallRouteKind, List<HomePerson>>
            // Results that arrive while paused are dropped entirely, including the loading-state
            // bookkeeping below.
            if (!controller.paused) {
                val slot = controller.requestIds[route]
                // only the latest request for this route is applied
                if (slot != null && generation == slot) {
                    (controller.loadingKinds as MutableSet<CallRouteKind>).remove(route)
                    // remove returns true only if a prefetch was pending for this route. That
                    // value decides both the sticky-header reset and the follow-up load.
                    val wasPrefetching = (controller.pendingMore as MutableSet<CallRouteKind>).remove(route)
                    if (controller.userRefreshKind == route && !wasPrefetching) {
                        controller.userRefreshKind = null
                        (controller.binding.homeScroll as StickyHeaderScrollView).clearSticky()
                    }
                    when (result) {
                        is FetchUpdated -> {
                            val previous = pages[route]
                            // A cache-only update never replaces a non-empty page. For example,
                            // with [A, B] shown, a non-network snapshot just clears the error and
                            // redraws the status.
                            if (!result.network && !previous.isNullOrEmpty()) {
                                errors[route] = ""
                                if (controller.route == route) {
                                    controller.renderStatus()
                                }
                            } else {
                                val items = PersonCache.cachePeople(result.snapshot.people)
                                pages[route] = items
                                errors[route] = ""
                                if (controller.route == route) {
                                    // An unchanged list with existing slots only needs the status
                                    // redrawn; otherwise the cards are rebuilt.
                                    if (previous == items && controller.slots.isNotEmpty()) {
                                        controller.renderStatus()
                                    } else {
                                        controller.renderCards()
                                    }
                                }
                            }
                        }
                        is FetchFailed -> {
                            // Captured before the cached fallback is applied, so the check below
                            // can detect the page going from empty to filled.
                            val wasEmpty = pages[route].isNullOrEmpty()
                            val cachedItems = result.cached?.people?.takeIf { it.isNotEmpty() }
                            // Cached people are a fallback only for an empty page and never
                            // overwrite shown results. The error message is recorded either way.
                            if (cachedItems != null && pages[route].isNullOrEmpty()) {
                                pages[route] = PersonCache.cachePeople(cachedItems)
                            }
                            errors[route] = result.error.userMessage
                            if (controller.route == route) {
                                if (wasEmpty && !pages[route].isNullOrEmpty()) {
                                    controller.renderCards()
                                } else {
                                    controller.renderStatus()
                                }
                            }
                        }
                    }
                    if (wasPrefetching) {
                        // A prefetch that was pending is issued once the current result has been
                        // applied.
                        controller.load(true, route)
                    }
                }
            }
            Unit
        }
        1 -> {
            val activity = target as SpeedMatchActivity
            val personId = owner as String
            val result = arg as ApiResult<RemotePerson>
            // All five conditions must hold. A newer request, a closed screen, a phase change or a
            // different matched person makes the result ignored.
            if (generation == activity.requestGeneration && !activity.isFinishing && !activity.isDestroyed &&
                activity.phase == SpeedMatchState.MATCHED && activity.matchedPerson?.personId == personId
            ) {
                when (result) {
                    is ApiResult.Success -> {
                        val person = PersonCache.cachePerson(result.value)
                        activity.matchedPerson = person
                        activity.priceFailure = ""
                        activity.showMatchedPerson(person)
                    }
                    is ApiResult.Failure -> activity.priceFailure = result.error.userMessage
                }
                // Runs for both success and failure, so either the new price or the failure text
                // appears.
                activity.refreshViews()
            }
            Unit
        }
        2 -> {
            val activity = target as AlbumActivity
            val items = owner as List<Uri>
            val result = arg as ApiResult<PhotoUploadResult>
            // Picked files are deleted on both outcomes, before the result is read.
            for (uri in items) {
                PickedMediaUtils.deletePickedFile(activity, uri)
            }
            activity.uploading = false
            activity.uploadStatus = ""
            when (result) {
                is ApiResult.Success -> {
                    val size = result.value.photos.size
                    // Here generation holds the failed count. For example, 3 photos registered and
                    // 2 failed gives a message with both counts, while 0 failed gives the plain
                    // message.
                    Toast.makeText(
                        activity,
                        if (generation > 0) "已登记 $size 张，另有 $generation 张上传失败"
                        else "已登记 $size 张照片，等待审核",
                        Toast.LENGTH_LONG
                    ).show()
                    activity.syncIfStarted()
                }
                is ApiResult.Failure -> {
                    // On failure nothing is retried; the notice stays in syncError and the photo
                    // list is redrawn.
                    val notice = "照片登记结果未确认：${result.error.userMessage}。请刷新相册确认，客户端不会盲目重试。"
                    activity.syncError = notice
                    Toast.makeText(activity, notice, Toast.LENGTH_LONG).show()
                    activity.renderPhotos()
                }
            }
            Unit
        }
        else -> {
            val activity = target as AlipayBindActivity
            val preparation = owner as AlipayBindingPreparation
            val result = arg as AlipayAuthResult
            // Results from an earlier Alipay attempt are ignored.
            if (activity.isCurrentGeneration(generation)) {
                // The branches follow the declaration order of the status enum, so reordering its
                // constants changes which branch runs.
                when (result.status.ordinal) {
                    // busy stays set here while completion continues through AlipayBindCallback of
                    // kind 1.
                    0 -> activity.apiClient.completeAlipayBinding(
                        preparation.state,
                        result.authCode,
                        AlipayBindCallback(activity, generation, 1)
                    )
                    1 -> {
                        activity.busy = false
                        activity.renderContent()
                        activity.showInfoDialog("已取消", "你已取消支付宝认证，星语未保存授权信息。")
                    }
                    2 -> {
                        activity.busy = false
                        activity.renderContent()
                        activity.showInfoDialog("认证失败", "支付宝未返回有效授权结果，请稍后重试。")
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            Unit
        }
    }
}
