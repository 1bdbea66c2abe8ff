package app.feed

import app.auth.SessionProof
import app.settings.SocialPrivateState
import app.tasks.CallbackDispatcher
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteSollatixSettings
import com.obdavio.qinghuan.network.RemoteChargeSettings
import com.obdavio.qinghuan.network.RemoteStealthSettings

internal class RemoteSettingsCallback(
    private val requestToken: Long,
    private val host: ProfileScreen,
    private val target: SessionProof,
    private val userId: Long,
    private val mode: Int
) : (ApiResult<*>) -> Unit {
    override fun invoke(result: ApiResult<*>) {
        // Responses from an outdated request are ignored.
        if (requestToken != host.generation) return
        // Settings are saved only while the proof is still valid. Mode 0 saves sollatix, 1 saves
        // stealth, and any other value submits charge settings through the repository.
        if (host.userStore.isProofValid(target) && result is ApiResult.Success<*>) {
            when (mode) {
                0 -> host.settingsStore.saveSollatixSettings(userId, result.value as RemoteSollatixSettings)
                1 -> host.settingsStore.saveStealthSettings(userId, result.value as RemoteStealthSettings)
                else -> host.settingsStore.repository
                    .submit(userId, CallbackDispatcher(host.settingsStore, result.value as RemoteChargeSettings, 13) as (SocialPrivateState) -> SocialPrivateState)
            }
        }
        // Runs for every current response, whether or not anything was saved.
        host.onSettingsFailed(target, requestToken)
    }
}
