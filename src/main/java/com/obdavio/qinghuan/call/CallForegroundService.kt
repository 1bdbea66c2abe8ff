/*
 * Keeps an accepted call session in the foreground while the call runs, and reports each start
 * attempt with an in-app broadcast. onStartCommand validates the extras, then claims the matching
 * session in CallServiceRegistry under its lock. It records the session fields and promotes the
 * service to foreground with the microphone type, plus the camera type for video. isSessionActive
 * reads those four fields, so they are set only after the registry accepts and are cleared
 * together on failure and on destroy. Removing the task swaps the ongoing notification for an
 * ended one, and onDestroy releases registry ownership.
 */
package com.obdavio.qinghuan.call

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.call2.CallFailureCallback
import app.call2.CallMode
import app.call2.label
import app.call2.CallServiceCallbacks
import app.call2.CallServiceRegistry
import app.call2.SessionOwner
import com.obdavio.qinghuan.R
import app.system.ForegroundNotifier
import app.device.AppHelper
import feed.ApiResultHandler
import notifications.NotificationChannelHelper

@SuppressLint("MissingPermission", "NotificationPermission")
class CallForegroundService : Service() {
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * These four fields describe the session this instance owns; all empty or null means it owns
     * none.
     */
    var personId = ""
    var roomId = ""
    var ownerUserId = ""
    var callMode: CallMode? = null

    /** 解析并记录当前服务拥有的通话会话归属。 */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent yields empty strings and a null mode, so it fails the validation below.
        val nextPersonId = intent?.getStringExtra("person_id").orEmpty()
        val nextRoomId = intent?.getStringExtra("room_id").orEmpty()
        val nextOwnerUserId = intent?.getStringExtra("owner_user_id").orEmpty()
        // An unknown mode name makes valueOf throw; runCatching turns that into null, which fails
        // validation.
        val nextMode = intent?.getStringExtra("mode")
            ?.let { modeName -> runCatching { CallMode.valueOf(modeName) }.getOrNull() }
        // The owner id must match OWNER_ID_PATTERN in full: "42" passes, while "042", "0" and ""
        // fail.
        if (nextPersonId.isBlank() || nextRoomId.isBlank() ||
            !OWNER_ID_PATTERN.matches(nextOwnerUserId) || nextMode == null
        ) {
            // The broadcast carries the requested room id even though nothing was recorded, so a
            // listener can match the failure to its request.
            sendForegroundStartResult("com.obdavio.qinghuan.call.FOREGROUND_START_FAILED", nextRoomId, 0)
            // A rejected command must not stop a service that still holds an earlier session, so
            // it stops only when none is recorded; stopSelf(startId) also does nothing if a later
            // start has arrived.
            if (!isSessionActive()) stopSelf(startId)
            return START_NOT_STICKY
        }
        val callbacks = CallServiceCallbacks(
            ApiResultHandler(this, nextRoomId, nextOwnerUserId, 16),
            CallFailureCallback(this, nextRoomId, nextOwnerUserId, 0)
        )
        // Ownership is taken only if the registry's current session has the same room and owner;
        // its state becomes SERVICE_OWNED and the new callbacks replace the old ones, while a
        // different or absent session leaves ownerAccepted false.
        val ownerAccepted = synchronized(CallServiceRegistry) {
            CallServiceRegistry.current?.takeIf { owner ->
                owner.roomId == nextRoomId && owner.ownerUserId == nextOwnerUserId
            }?.also { owner ->
                owner.state = SessionOwner.SERVICE_OWNED
                owner.callbacks = callbacks
            } != null
        }
        if (!ownerAccepted) {
            sendForegroundStartResult(
                "com.obdavio.qinghuan.call.FOREGROUND_START_FAILED",
                nextRoomId,
                0
            )
            if (!isSessionActive()) stopSelf(startId)
            return START_NOT_STICKY
        }
        // Fields are committed only after acceptance, so a rejected start leaves an earlier
        // session's data intact.
        personId = nextPersonId
        roomId = nextRoomId
        ownerUserId = nextOwnerUserId
        callMode = nextMode
        return try {
            // Removes a leftover ended-call notification from an earlier task removal, which uses
            // the same ID 4202.
            getNotificationManager().cancel(4202)
            val notification = buildOngoingNotification(personId, roomId, requireNotNull(callMode))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // 视频通话额外声明 camera 类型，所有通话都声明 microphone 类型。
                ForegroundNotifier.startForeground(
                    this,
                    notification,
                    (if (requireNotNull(callMode) == CallMode.VIDEO) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0) or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                )
            } else {
                startForeground(4201, notification)
            }
            // On Q and later the reported type is read back from foregroundServiceType, i.e. what
            // the system applied; earlier versions report 0.
            sendForegroundStartResult(
                "com.obdavio.qinghuan.call.FOREGROUND_START_CONFIRMED",
                roomId,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    foregroundServiceType
                } else 0
            )
            START_NOT_STICKY
        } catch (error: RuntimeException) {
            // Ownership is released while roomId and ownerUserId still hold the accepted values;
            // clearing them first would pass empty ids.
            CallServiceRegistry.stopOwned(roomId, ownerUserId)
            personId = ""
            roomId = ""
            ownerUserId = ""
            callMode = null
            // nextRoomId is used because roomId was just cleared.
            sendForegroundStartResult(
                "com.obdavio.qinghuan.call.FOREGROUND_START_FAILED",
                nextRoomId,
                0
            )
            stopSelf(startId)
            START_NOT_STICKY
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** 创建前台通知渠道。 */
    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from Android O, and when findChannel finds an existing
        // channel nothing new is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val service = getSystemService(NotificationManager::class.java)
        if (NotificationChannelHelper.findChannel(service) != null) return
        NotificationChannelHelper.prepareChannel()
        val channel = NotificationChannelHelper.createChannel()
        NotificationChannelHelper.applyDescription(channel)
        NotificationChannelHelper.applySound(channel)
        NotificationChannelHelper.applyVibration(channel)
        NotificationChannelHelper.applyBadge(channel)
        service.createNotificationChannel(channel)
    }

    /**
     * True only when all four session fields are set, which happens just after registry acceptance
     * in onStartCommand.
     */
    fun isSessionActive(): Boolean = personId.isNotBlank() && roomId.isNotBlank() &&
        ownerUserId.isNotBlank() && callMode != null

    /**
     * Request code 4201 keeps this PendingIntent separate from the ended notification's 4202,
     * since intents differing only in extras would otherwise share one PendingIntent and
     * FLAG_UPDATE_CURRENT would overwrite it.
     */
    fun buildOngoingNotification(personId: String, roomId: String, mode: CallMode): Notification = NotificationCompat.Builder(this, NotificationChannelHelper.CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification_call)
        .setContentTitle("${mode.label}通话正在进行")
        .setContentText("点击返回清欢通话页面")
        .setContentIntent(PendingIntent.getActivity(this, 4201,
            AppHelper.createCallIntent(this, personId, roomId, mode),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_LOW)
        .setOngoing(true).setOnlyAlertOnce(true).build()

    /**
     * Auto-cancels on tap and is not ongoing, so it stays after the service stops until the user
     * acts on it.
     */
    fun buildEndedNotification(personId: String, roomId: String, mode: CallMode): Notification = NotificationCompat.Builder(this, NotificationChannelHelper.CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification_call)
        .setContentTitle("通话画面已关闭")
        .setContentText("媒体已停止，点击返回清欢核对通话状态")
        .setContentIntent(PendingIntent.getActivity(this, 4202,
            AppHelper.createCallIntent(this, personId, roomId, mode),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_LOW)
        .setAutoCancel(true).build()

    fun getNotificationManager(): NotificationManager = getSystemService(NotificationManager::class.java)

    /** 任务被移除时停止前台服务，并发布通话画面已关闭的通知。 */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // The ended notice needs a person, room and mode for its PendingIntent; without them only
        // stopSelf runs.
        val mode = callMode
        if (personId.isNotBlank() && roomId.isNotBlank() && mode != null) {
            // The ongoing notification is removed first so only the ended one remains.
            stopForeground(STOP_FOREGROUND_REMOVE)
            getNotificationManager().notify(
                4202,
                buildEndedNotification(personId, roomId, mode)
            )
        }
        // stopSelf leads to onDestroy, which releases registry ownership.
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Runs before the fields are cleared so stopOwned receives the owned room and owner ids.
        CallServiceRegistry.stopOwned(roomId, ownerUserId)
        stopForeground(STOP_FOREGROUND_REMOVE)
        personId = ""
        roomId = ""
        ownerUserId = ""
        callMode = null
        super.onDestroy()
    }

    private fun sendForegroundStartResult(
        action: String,
        requestedRoomId: String,
        runtimeServiceType: Int
    ) {
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(
            Intent(action)
                .setPackage(packageName)
                .putExtra("room_id", requestedRoomId)
                .putExtra("runtime_service_type", runtimeServiceType)
        )
    }

    companion object {
        /**
         * Matches a positive decimal integer with no sign and no leading zero; matches() requires
         * the whole string to fit.
         */
        val OWNER_ID_PATTERN = Regex("[1-9][0-9]*")
    }
}
