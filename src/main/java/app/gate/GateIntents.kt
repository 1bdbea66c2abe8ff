package app.gate

import android.content.Context
import android.content.Intent
import com.obdavio.qinghuan.network.AppVersionInfo
import com.obdavio.qinghuan.system.SystemGateActivity

/** Intents that open SystemGateActivity. */
object GateIntents {
    /** The forced-update gate carrying the offered update. */
    fun forceUpdate(context: Context, update: AppVersionInfo): Intent =
        Intent(context, SystemGateActivity::class.java)
            .putExtra("system_gate_type", "FORCE_UPDATE")
            .putExtra("force_update_platform", update.platform)
            .putExtra("force_update_version_code", update.latestVersionCode)
            .putExtra("force_update_version_name", update.latestVersionName)
            .putExtra("force_update_release_notes", update.releaseNotes)
            .putExtra("force_update_download_url", update.downloadUrl)
            .putExtra("force_update_download_size_bytes", update.downloadSizeBytes)
            .putExtra("force_update_download_sha256", update.downloadSha256)
}
