package activity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object ActivityUtils {
    /**
     * The pending broadcast that stands for the realtime call alarm of [roomId] in gate generation
     * [gateGeneration]; equal arguments give an equal PendingIntent, so it can cancel that alarm.
     */
    @JvmStatic
    fun clearWindowFlags(context: Context, roomId: String, gateGeneration: String): PendingIntent {
        val intent = Intent("com.obdavio.qinghuan.REALTIME_CALL_ALARM")
            .setPackage(context.packageName)
            .setData(Uri.Builder().scheme("qinghuan-realtime").authority(roomId).appendPath(gateGeneration).build())
        return PendingIntent.getBroadcast(
            context,
            4102,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
