/*
 * Collects byte-size formatting, recursive directory sizing, launching of the account security and
 * social preferences screens, and a throttled notification sound. playMessageSound reads the
 * current user's mirrored notification setting first. It then works under one shared lock so that
 * only one ringtone plays at a time and calls closer than 650 ms to the last one are dropped.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.SystemClock
import com.obdavio.qinghuan.network.RemoteNotificationSetting
import com.obdavio.qinghuan.settings.AccountSecurityActivity
import com.obdavio.qinghuan.settings.SocialPreferencesActivity
import java.io.File
import java.util.Locale
import kotlin.ranges.coerceAtLeast

object AlertUtils {
    /**
     * Guards lastRingtoneTime and currentRingtone, which are only read and changed inside
     * synchronized(lock).
     */
    private val lock = Any()
    private var lastRingtoneTime = 0L
    private var currentRingtone: Ringtone? = null
    @Volatile
    var blacklistVersion: Long = 0L
    /**
     * Negative input is clamped to 0. For example, 500 gives "500 B" and 1536 gives "1.5 KB".
     * Locale.US keeps the decimal separator a dot.
     */
    fun formatSize(bytes: Long): String {
        val value = bytes.coerceAtLeast(0L)
        if (value < 1024L) {
            return "$value B"
        }
        val kb = value / 1024.0
        if (kb < 1024.0) {
            return String.format(Locale.US, "%.1f KB", kb)
        }
        val mb = kb / 1024.0
        if (mb < 1024.0) {
            return String.format(Locale.US, "%.1f MB", mb)
        }
        return String.format(Locale.US, "%.1f GB", mb / 1024.0)
    }
    /**
     * A missing path counts as 0. A directory whose listFiles() returns null is treated as empty,
     * so its size adds nothing.
     */
    fun directorySize(root: File): Long {
        if (!root.exists()) return 0L
        if (root.isFile) return root.length().coerceAtLeast(0L)
        return root.listFiles().orEmpty().sumOf(::directorySize)
    }

    @JvmStatic
    fun openAccountSecurity(context: Context, mode: AccountSecurityMode) {
        // The mode is passed as its enum name under the "mode" extra.
        context.startActivity(
            Intent(context, AccountSecurityActivity::class.java)
                .putExtra("mode", mode.name)
        )
    }

    @JvmStatic
    fun openSocialPreferences(context: Context, mode: GreetingMode) {
        context.startActivity(
            Intent(context, SocialPreferencesActivity::class.java)
                .putExtra("mode", mode.name)
        )
    }

    fun playMessageSound(context: Context) {
        val enabled: RemoteNotificationSetting? =
            NotificationMirrorStore(context.applicationContext).loadForCurrentUser()
        // A missing setting or either flag turned off means no sound.
        if (enabled == null || !enabled.messageEnabled || !enabled.messageSound) {
            return
        }

        // Uses elapsedRealtime, which does not jump when the wall clock is changed. With calls at
        // 1000 and 1400 ms, the second one is skipped.
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            // Skip sounds that follow the previous one too closely
            if (now - lastRingtoneTime < 650L) {
                return
            }
            // If getRingtone fails or returns null, the method returns before lastRingtoneTime is
            // updated, so the next call is not throttled.
            val ringtone = runCatching {
                RingtoneManager.getRingtone(
                    context.applicationContext,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                )?.apply {
                    audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                }
            }.getOrNull() ?: return
            // Stops the previous ringtone so that sounds never overlap.
            runCatching { currentRingtone?.stop() }
            currentRingtone = ringtone
            lastRingtoneTime = now
            runCatching { ringtone.play() }
        }
    }
}
