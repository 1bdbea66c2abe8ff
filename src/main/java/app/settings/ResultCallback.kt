/*
 * Completes settings write requests by comparing the server's reply with what the client asked
 * for. On a match it clears the stored pending request, then reports through a static finish
 * method. The untyped slots owner0 to owner4 mean different things by kind: 0 handles notification
 * settings, 1 handles privacy, and any other value handles teenager mode. A success whose value
 * differs from the request becomes a Parsing failure prefixed with the request id, and the pending
 * entry is not cleared. Failures pass through unchanged.
 */
package app.settings

import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteNotificationSetting
import com.obdavio.qinghuan.network.RemotePrivacySetting
import com.obdavio.qinghuan.network.TeenagerModeStatus

internal class ResultCallback(
    private val owner0: Any?,
    private val owner1: Any?,
    private val owner2: Long,
    private val owner3: String,
    private val owner4: Any?,
    private val kind: Int
) : (Any?) -> Unit {

    /**
     * Fills the kind 0 slots in owner order: service, callback, token, request id, request.
     */
    constructor(
        service: DiscoveryService,
        requestToken: Long,
        callback: SettingsResultCallback,
        request: PendingNotificationSetting,
        requestId: String
    ) : this(service, callback, requestToken, requestId, request, 0)

    override fun invoke(result: Any?) = when (kind) {
        0 -> {
            val service = owner0 as DiscoveryService
            val callback = owner1 as SettingsResultCallback
            val request = owner4 as PendingNotificationSetting
            val requestToken = owner2
            val requestId = owner3
            result as ApiResult<*>
            var completionResult: ApiResult<*> = result
            val requestUserId = service.sessionManager.currentUserId()
            // The token is compared with the current session user id. After a logout or an account
            // switch, Unauthorized is reported whatever the server returned.
            if (requestUserId == null ||
                requestUserId != requestToken
            ) {
                DiscoveryService.finishRequest(
                    requestToken,
                    ApiResult.Failure(ApiFailure.Unauthorized()),
                    callback
                )
            } else {
                if (completionResult is ApiResult.Success<*>) {
                    val remote = (completionResult as ApiResult.Success<RemoteNotificationSetting>).value
                    if (NotificationSettingChecker.sameSetting(remote, request.setting)) {
                        // Only a confirmed setting is mirrored locally. If the mirror cannot be
                        // saved, a Configuration failure is reported and the pending request is
                        // kept.
                        if (!service.notificationRepository.saveNotificationSetting(
                                requestToken,
                                remote
                            )
                        ) {
                            completionResult = ApiResult.Failure(
                                ApiFailure.Configuration("无法安全保存通知设置镜像")
                            )
                        } else {
                            service.clearPending(requestToken)
                        }
                    } else {
                        completionResult = ApiResult.Failure(
                            ApiFailure.Parsing("$requestId；服务器尚未确认本次通知设置，请按原选择重试")
                        )
                    }
                }
                DiscoveryService.finishRequest(requestToken, completionResult, callback)
            }
            Unit
        }

        1 -> {
            val pending = owner0 as PendingPrivacySetting
            val repository = owner1 as PrivacySettingsRepository
            val callback = owner4 as SettingsResultCallback
            val userId = owner2
            val requestId = owner3
            result as ApiResult<*>
            var completed: ApiResult<*> = result
            // Kind 1 counts a success as confirmed when hideCity alone matches the pending value.
            if (completed is ApiResult.Success<*> &&
                (completed as ApiResult.Success<RemotePrivacySetting>).value.hideCity == pending.hideCity
            ) {
                repository.clearPrivacySetting(userId)
            } else if (completed is ApiResult.Success<*>) {
                completed = ApiResult.Failure(
                    ApiFailure.Parsing("$requestId；服务器尚未确认本次隐私设置，请按原选择重试")
                )
            }
            PrivacySettingsRepository.finishRequest(userId, completed, callback)
            Unit
        }

        else -> {
            val mutation = owner0 as PendingTeenagerModeMutation
            val sessionManager = owner1 as AccountSessionManager
            val callback = owner4 as SettingsResultCallback
            val userId = owner2
            val requestId = owner3
            result as ApiResult<*>
            var completed: ApiResult<*> = result
        // The teenager-mode branch confirms on enabled alone. Its mismatch message asks the user
        // to enter the password again.
        if (completed is ApiResult.Success<*> &&
            (completed as ApiResult.Success<TeenagerModeStatus>).value.enabled == mutation.enabled
            ) {
                sessionManager.clearTeenagerMode(userId)
            } else if (completed is ApiResult.Success<*>) {
                completed = ApiResult.Failure(
                    ApiFailure.Parsing("$requestId；服务器尚未确认本次青少年模式请求，请重新输入密码并重试")
                )
            }
            AccountSessionManager.completeRequest(userId, completed, callback)
            Unit
        }
    }
}
