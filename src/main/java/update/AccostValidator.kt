/*
 * Produces one lazily built value per kind for SystemGateActivity: either a helper built from the
 * activity, or data read from the intent that started it. The gate type and the forced-update
 * details both come from intent extras, and update details are produced only for the update gate.
 */
package update

import android.content.Intent
import app.splash.RootLayoutWatcher
import app.update.UpdateManager
import com.obdavio.qinghuan.network.AppVersionInfo
import com.obdavio.qinghuan.system.SystemGateActivity

/**
 * Lazy initializer for SystemGateActivity. 0: the root layout watcher, 1: the update downloader,
 * 2: the gate named by the intent, 3: the forced update carried by the intent (null without one).
 */
class AccostValidator(val activity: SystemGateActivity, val kind: Int) : () -> Any? {
    /**
     * Any kind other than 0, 1 or 2 falls through to the forced-update details.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> RootLayoutWatcher(activity)
        1 -> UpdateManager(activity)
        2 -> AccostCallback.fromType(activity.intent.getStringExtra("system_gate_type"))
        else -> versionInfo(activity.intent)
    }

    private fun versionInfo(intent: Intent): AppVersionInfo? {
        // A missing, unknown or non-update gate type yields no version info.
        if (AccostCallback.fromType(intent.getStringExtra("system_gate_type")) != AccostCallback.UPDATE_REQUIRED) return null
        val versionCode = intent.getIntExtra("force_update_version_code", 0)
        val versionName = intent.getStringExtra("force_update_version_name").orEmpty()
        val downloadUrl = intent.getStringExtra("force_update_download_url").orEmpty()
        // A missing version code reads as 0, so the intent is rejected when the code is 0 or below
        // or the name or URL is blank; code 0 with a valid URL still gives null.
        if (versionCode <= 0 || versionName.isBlank() || downloadUrl.isBlank()) return null
        return AppVersionInfo(
            platform = intent.getStringExtra("force_update_platform").orEmpty(),
            latestVersionCode = versionCode,
            latestVersionName = versionName,
            updateAvailable = true,
            forceUpdate = true,
            releaseNotes = intent.getStringExtra("force_update_release_notes").orEmpty(),
            downloadUrl = downloadUrl,
            downloadSizeBytes = intent.getLongExtra("force_update_download_size_bytes", 0L),
            downloadSha256 = intent.getStringExtra("force_update_download_sha256").orEmpty(),
        )
    }
}
