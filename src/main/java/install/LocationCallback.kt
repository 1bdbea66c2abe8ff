package install

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import app.update.InstalledAppIdentity
import com.obdavio.qinghuan.network.AppVersionInfo
import java.security.MessageDigest

/**
 * Remembers the update handed to the installer (its fingerprint, the install time and the version
 * of the archive), so a later launch can tell that this update was installed.
 */
class LocationCallback(context: Context) {
    private val appContext = context.applicationContext
    val prefs = appContext.getSharedPreferences("qinghuan_update_install_v1", Context.MODE_PRIVATE)

    /** The installed package's last update time and version. */
    fun currentInstall(): InstalledAppIdentity {
        val info: PackageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        @Suppress("DEPRECATION")
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        return InstalledAppIdentity(info.lastUpdateTime, info.versionName.orEmpty(), versionCode)
    }

    /**
     * True when this very update was handed to the installer and the package has since been
     * replaced by a version at least as new as the archive.
     */
    fun isInstalled(info: AppVersionInfo): Boolean {
        val fingerprint = prefs.getString("pending_fingerprint", null) ?: return false
        if (fingerprint != fingerprintOf(info)) return false
        val current = currentInstall()
        return current.installedAt != prefs.getLong("pending_installed_at", -1L) &&
            current.versionCode >= prefs.getLong("pending_version_code", Long.MAX_VALUE)
    }

    companion object {
        /** SHA-256 over the fields that identify one offered update. */
        fun fingerprintOf(info: AppVersionInfo): String {
            val text = listOf(
                info.platform,
                info.latestVersionCode.toString(),
                info.latestVersionName,
                info.downloadUrl,
                info.downloadSizeBytes.toString(),
                info.downloadSha256,
            ).joinToString("\n")
            return MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
    }
}

/** Whether this forced update was already installed, so the gate is not shown again for it. */
internal fun app.update.UpdateManager.isUpdateHandled(info: AppVersionInfo): Boolean =
    LocationCallback(appContext).isInstalled(info)
