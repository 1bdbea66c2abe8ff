/*
 * Runs one of two callbacks, chosen by a kind number, over four captured values and the single
 * argument it is invoked with. Kind 5 finishes an IM login. It clears the connecting flag, then
 * takes one of three paths: it reports Unauthorized if the signed-in user changed meanwhile,
 * caches the bootstrap if the login succeeded, or otherwise reports a network failure. Any other
 * kind treats the captured values as the social preferences screen and a message, stores the
 * refetched settings, and re-renders. Every call returns Unit.
 */
package handlers

import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteSollatixSettings
import com.obdavio.qinghuan.network.TencentBootstrap
import com.obdavio.qinghuan.settings.SocialPreferencesActivity
import imclient.ImBootstrapRepository
import imclient.ImSession

/**
 * A callback over four captured values; kind 5 finishes an IM sign-in (the result of the login),
 * kind 10 takes the greeting settings read again after a submission needed reconfirming.
 */
class FourArgHandler private constructor(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val kind: Int,
    @Suppress("UNUSED_PARAMETER") marker: Unit
) : (Any?) -> Any? {
    /**
     * The two public constructors take kind first or last; the private primary's Unit marker keeps
     * its signature apart from the kind-last one.
     */
    constructor(kind: Int, first: Any?, second: Any?, third: Any?, fourth: Any?) :
        this(first, second, third, fourth, kind, Unit)

    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) :
        this(first, second, third, fourth, kind, Unit)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            5 -> {
                val repository = first as ImBootstrapRepository
                val originalUserId = second as Long?
                val callback = third as (ApiResult<TencentBootstrap>) -> Unit
                val response = fourth as ApiResult.Success<TencentBootstrap>
                val login = p1 as Result<Unit>
                // Cleared before branching, so the flag is down whichever outcome follows,
                // failures included.
                ImSession.connecting = false
                // The login counts only for the user who started it. If the session now has a
                // different user id, or no user, the cached bootstrap and the IM session are
                // dropped instead of being kept for the wrong account.
                if (repository.authStore.loadSession()?.user?.id != originalUserId) {
                    repository.bootstrap = null
                    repository.bootstrapUserId = null
                    ImSession.reset()
                    callback(ApiResult.Failure(ApiFailure.Unauthorized()))
                } else if (login.isSuccess) {
                    repository.bootstrap = response.value
                    repository.bootstrapUserId = originalUserId
                    callback(response)
                } else {
                    // A failure without a message falls back to a fixed connection-failed text.
                    val message = login.exceptionOrNull()?.message ?: "实时消息服务连接失败"
                    callback(ApiResult.Failure(ApiFailure.Network(message)))
                }
            }
            else -> {
                val activity = first as SocialPreferencesActivity
                val message = fourth as String
                val result = p1 as ApiResult<RemoteSollatixSettings>
                // Saving ends and the message is shown even when the refetch failed; only a
                // success replaces the settings and persists them for the owner.
                activity.saving = false
                if (result is ApiResult.Success) {
                    activity.sollatixSettings = result.value
                    activity.settingsStore().saveSollatixSettings(activity.ownerUserId, result.value)
                }
                activity.saveMessage = message
                activity.renderContent()
            }
        }
        return Unit
    }
}
