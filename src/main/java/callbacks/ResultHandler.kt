/*
 * Delivers asynchronous results to one of five screens or controllers, chosen by kind, and casts
 * the untyped result to match. Each branch first drops stale results: it compares token with the
 * target's current request counter, or asks the payment poller whether it is still active, and
 * some branches also skip finishing activities. Results that pass update the target's state and
 * then refresh its UI or hand off to its own methods. invoke always returns Unit.
 */
package callbacks

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavio.qinghuan.gift.GiftStoreActivity
import com.obdavio.qinghuan.match.SpeedMatchActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.GiftCatalogResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.SpeedMatchResult
import com.obdavio.qinghuan.people.NearbyActivity
import sollatix.FeedResult
import sollatix.NearbyCoordinates
import sollatix.PersonCache
import app.feed.EncounterController
import app.feed.ResultCallback
import app.actions.SpeedMatchState
import app.callback3.PaymentPoller
import app.callback3.PaymentError
import checkout.PaySuccess
import checkout.PayCancelled
import checkout.PayFailure
import checkout.PaymentResult
import kotlin.Result

class ResultHandler : (Any?) -> Any? {
    val kind: Int
    val token: Int
    val target: Any

    constructor(token: Int, kind: Int, activity: AppCompatActivity) {
        this.kind = kind
        this.token = token
        target = activity
    }

    constructor(target: Any, token: Int, kind: Int) {
        this.kind = kind
        this.target = target
        this.token = token
    }

    override fun invoke(result: Any?): Any? {
        when (kind) {
            0 -> { val a = target as GiftStoreActivity; val result1 = result as ApiResult<GiftCatalogResult>
                // A stale token or a finishing activity leaves the loading flag untouched, since a
                // newer request owns it.
                if (token != a.requestSeq || a.isFinishing || a.isDestroyed) return Unit
                a.loading = false
                when (val r = result1) {
                    is ApiResult.Success -> { val data = r.value; a.gifts = data.gifts; a.balance = data.balance
                        val preferred = a.giftRepository.findPreference(requireNotNull(a.session).personId)
                        // The saved preference wins, then the previous selection, as long as each
                        // is still in the catalog, and otherwise the first gift; an empty catalog
                        // gives null.
                        a.selectedGiftId = preferred?.giftId?.takeIf { it in a.gifts.map { gift -> gift.id } }
                            ?: a.selectedGiftId?.takeIf { it in a.gifts.map { gift -> gift.id } }
                            ?: a.gifts.firstOrNull()?.id
                        preferred?.let { a.quantity = it.quantity }
                        // Pages hold eight gifts, so gift index 17 opens page 2.
                        if (a.selectedGiftId != null) { val index = a.gifts.indexOfFirst { it.id == a.selectedGiftId }; if (index >= 0) a.currentPage = index / 8 }
                        a.currentPage = a.currentPage.coerceIn(0, (NumberUtils.bitsToBytes(a.gifts.size) - 1).coerceAtLeast(0))
                        a.preloadNextPage(a.currentPage)
                    }
                    is ApiResult.Failure -> { a.gifts = emptyList(); a.balance = null; a.selectedGiftId = null; a.currentPage = 0; a.loadError = r.error.userMessage }
                }
                a.refreshUi()
                return Unit
            }
            1 -> { val c = target as EncounterController; val result1 = result as FeedResult
                // The result is ignored once the screen is finishing or destroyed, or after a newer
                // load has started.
                if (!c.activity.isApiContextValid || token != c.loadGeneration) return Unit
                c.loading = false
                // While the view is confirming or animating, the result is parked in pendingResult
                // instead of being applied.
                if (c.confirmingView || c.animating) c.pendingResult = result1 else c.applyLoadResult(result1)
                return Unit
            }
            2 -> { val a = target as SpeedMatchActivity; val result1 = result as ApiResult<SpeedMatchResult>
                if (token != a.requestGeneration || a.isFinishing || a.isDestroyed) return Unit
                // Cancels the match timeout so it cannot overwrite the result handled here.
                a.mainHandler.removeCallbacks(a.timeoutTask)
                when (val r = result1) {
                    is ApiResult.Success -> { val person = PersonCache.cachePerson(r.value.person); a.matchedPerson = person; a.onlineCount = r.value.onlineCount
                        a.phase = SpeedMatchState.MATCHED; a.showMatchedPerson(person); a.refreshViews()
                        (a.apiClientLazy.value as QinghuanApiClient).personDetail(person.personId, ResultCallback(token, a, person.personId))
                        Toast.makeText(a, "已从清欢平台找到愿意回应的人", Toast.LENGTH_SHORT).show()
                    }
                    is ApiResult.Failure -> { a.phase = SpeedMatchState.FAILED; a.failureMessage = r.error.userMessage.ifBlank { "本次匹配未完成，请稍后重试" }; a.refreshViews() }
                }
                return Unit
            }
            3 -> { val a = target as NearbyActivity; val result1 = result as Result<NearbyCoordinates>
                if (token != a.locationRequestId || a.isFinishing || a.isDestroyed) return Unit
                result1.fold(
                    { coordinates ->
                        val text = coordinates.city.ifBlank { coordinates.province }.trim()
                        // keep printable characters only, at most 40
                        a.cityLabel = text.filter { it >= ' ' && it != '\u007F' }.take(40)
                        // Only a successful lookup marks the location as resolved and starts
                        // loading nearby people.
                        a.cityUpdaterLazy.value.updateCity(coordinates); a.locating = false; a.locationResolved = true; a.locationError = null; a.loadNearbyPeople() },
                    { a.locating = false; a.locationError = "暂时无法获取大致位置，请检查定位环境后重试"; a.showLocationError(a.locationError!!) },
                )
                return Unit
            }
            else -> { val p = target as PaymentPoller; val k = result as PaymentResult
                // Results for a poll that is no longer active are ignored.
                if (!p.isActive(token)) return Unit
                when (k) {
                    PaySuccess -> p.onPaymentSucceeded()
                    PayCancelled -> {
                        val error = PaymentError("支付已取消")
                        val pending = p.pendingCallback
                        // The pending callback is cleared before it is invoked, so later results
                        // find no callback to call again.
                        if (pending != null) { p.pendingCallback = null; pending.callback.invoke(error) }
                    }
                    is PayFailure -> {
                        val error = PaymentError(k.message)
                        val pending = p.pendingCallback
                        if (pending != null) { p.pendingCallback = null; pending.callback.invoke(error) }
                    }
                }
                return Unit
            }
        }
    }
}
