package notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi

/** The notification channel of the ongoing-call notification (API 26+). */
@RequiresApi(Build.VERSION_CODES.O)
object NotificationChannelHelper {
    const val CHANNEL_ID = "qinghuan_call_ongoing"
    private const val CHANNEL_NAME = "通话"

    fun findChannel(manager: NotificationManager): NotificationChannel? = manager.getNotificationChannel(CHANNEL_ID)

    /** Nothing to set up before the channel is made; kept as the service's first step. */
    fun prepareChannel() {}

    fun createChannel(): NotificationChannel =
        NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)

    fun applyDescription(channel: NotificationChannel) {
        channel.description = "正在进行的语音和视频通话"
    }

    /** An ongoing call makes no sound of its own. */
    fun applySound(channel: NotificationChannel) {
        channel.setSound(null, null)
    }

    fun applyVibration(channel: NotificationChannel) {
        channel.enableVibration(false)
    }

    fun applyBadge(channel: NotificationChannel) {
        channel.setShowBadge(false)
    }
}
