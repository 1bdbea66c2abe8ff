package calling

import androidx.core.app.NotificationCompat
import notifications.NotificationChannelHelper
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.call.CallForegroundService

/**
 * A fatal call error reported to the foreground service: while the service still holds [roomId]
 * for [ownerUserId], the ongoing-call notice is replaced by one telling [message] and the service
 * stops. Runs on the main thread.
 */
class CallNoticeUpdate(
    private val service: CallForegroundService,
    private val roomId: String,
    private val ownerUserId: String,
    private val message: String,
) : () -> Unit {
    override fun invoke() {
        if (service.roomId != roomId || service.ownerUserId != ownerUserId) return
        service.getNotificationManager().notify(
            4202,
            NotificationCompat.Builder(service, NotificationChannelHelper.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_call)
                .setContentTitle("通话已中断")
                .setContentText(message)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .build(),
        )
        service.stopSelf()
    }
}
