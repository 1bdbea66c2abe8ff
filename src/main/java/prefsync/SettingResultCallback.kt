package prefsync

import com.obdavio.qinghuan.network.ApiResult

/** The caller's callback of a privacy or teenager-mode setting request (see PrivacySettingsRepository.finishRequest). */
typealias SettingResultCallback = (ApiResult<*>) -> Unit
