package app.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.obdavio.qinghuan.call.CallForegroundService

/**
 * Stops the ongoing-call foreground service; with [closeNotification] the "call closed" notice
 * (4202) goes too. The service releases its ownership of the call in onDestroy.
 */
fun Context.stopCallForegroundService(closeNotification: Boolean) {
    runCatching { stopService(Intent(this, CallForegroundService::class.java)) }
    if (closeNotification) {
        runCatching { getSystemService(NotificationManager::class.java)?.cancel(4202) }
    }
}
