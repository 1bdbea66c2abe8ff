/*
 * Handles the two asynchronous results of Alipay binding for AlipayBindActivity, chosen by kind: 0
 * takes the binding-preparation result and launches Alipay authorization, and any other kind takes
 * the final binding-status result. Both paths first check activity.isCurrentGeneration(step), so a
 * result that arrives for an older step changes nothing. The busy flag stays set while
 * authorization is running and is cleared on every path that ends the flow, each time followed by
 * renderContent and an info dialog.
 */
package app.callback3

import com.obdavio.qinghuan.assets.AlipayBindActivity
import com.obdavio.qinghuan.network.AlipayBindingPreparation
import com.obdavio.qinghuan.network.AlipayBindingStatus
import com.obdavio.qinghuan.network.ApiResult
import app.feed.ResultCallback

class AlipayBindCallback(
    private val activity: AlipayBindActivity,
    private val step: Int,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                // The cast checks only that p1 is an ApiResult; a value of another type throws
                // ClassCastException here.
                val result = p1 as ApiResult<AlipayBindingPreparation>
                if (activity.isCurrentGeneration(step)) when (result) {
                    is ApiResult.Success -> {
                        // runCatching turns any exception thrown while launching authorization
                        // into a failure result instead of a crash, and on success busy stays true
                        // because the flow continues in the ResultCallback.
                        val launchFailure = runCatching {
                            activity.statusHelper.startAuth(
                                activity = activity,
                                authInfo = result.value.authInfo,
                                callback = ResultCallback(step, 3, activity, result.value),
                            )
                        }
                        if (launchFailure.isFailure) {
                            // Clearing busy before renderContent lets the screen be drawn in its
                            // idle state before the dialog appears.
                            activity.busy = false
                            activity.renderContent()
                            activity.showInfoDialog(
                                "无法调起支付宝",
                                "请确认已安装最新版支付宝后重试。",
                            )
                        }
                    }

                    is ApiResult.Failure -> {
                        activity.busy = false
                        activity.renderContent()
                        activity.showInfoDialog(
                            "无法发起认证",
                            result.error.userMessage,
                        )
                    }
                }
            }

            else -> {
                val result = p1 as ApiResult<AlipayBindingStatus>
                // A stale result is dropped without clearing busy, leaving that flag to whichever
                // step is current.
                if (activity.isCurrentGeneration(step)) {
                    activity.busy = false
                    when (result) {
                        is ApiResult.Success -> {
                            // bindingStatus is replaced only on success; on failure the earlier
                            // status stays shown.
                            activity.bindingStatus = result.value
                            activity.renderContent()
                            activity.showInfoDialog(
                                "认证成功",
                                "支付宝官方认证已由示例平台确认。",
                            )
                        }

                        is ApiResult.Failure -> {
                            activity.renderContent()
                            activity.showInfoDialog(
                                "认证未完成",
                                result.error.userMessage,
                            )
                        }
                    }
                }
            }
        }
    }
}
