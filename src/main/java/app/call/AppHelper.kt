/*
 * Holds static helpers and one multi-interface class. The helpers cover reporting GNSS drift,
 * encoding ALPN protocol lists, checking and requesting runtime permissions, and ending or
 * stopping the foreground call service. Each override does one small fixed job, and only s()
 * depends on kind. getInstance lazily creates one shared kind-0 instance. Ending a call first
 * takes the pending call from CallOwnerRegistry under its lock. It then ends that call on the main
 * thread, cancels the call notifications and stops CallForegroundService.
 */
package app.call

import com.bumptech.glide.load.Options
import com.google.gson.internal.LinkedTreeMap
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import callsession.CallOwnerRegistry
import callsession.CallTaskRunnable
import callsession.ServiceOwnedRealtimeCall
import okhttp3.Protocol
import com.bumptech.glide.manager.g_2
import com.obdavio.qinghuan.call.CallForegroundService
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.util.ByteBufferUtil
import com.bumptech.glide.load.engine.Resource
import java.io.File
import java.io.IOException
import java.util.TreeSet
import java.util.concurrent.ConcurrentSkipListMap
import app.fragment.PermissionFragment
import com.luck.picture.lib.permissions.PermissionResultCallback as PermissionCallback
import com.luck.picture.lib.utils.ActivityCompatHelper
import okio.Buffer

/**
 * kind is read only by s(); every other override behaves the same for all kinds.
 */
class AppHelper(@JvmField val kind: Int) :
    z1.a_2,
    bc.n_2,
    g_2,
    la.f0_2,
    ca.m_2,
    w1.a_2,
    ya.c_2,
    s7.a_2 {

    companion object {
        /**
         * Set by getInstance on first use and returned by it afterwards; as a public var it can
         * also be assigned directly.
         */
        @JvmField
        var instance: AppHelper? = null

        @JvmField
        var secondary: AppHelper? = null

        @JvmStatic
        fun checkGnssDrift(state: n5.a_2) {
            // Nothing runs unless t7.a_2.p() returns at least 26, and any Exception inside is
            // logged under gnssdrift instead of propagating.
            if (t7.a_2.p() >= 26) {
                try {
                    val fixes = state.f
                    // A null or empty fix list, or a last fix missing a or b, ends the method
                    // silently; only a missing state.h is logged.
                    if (fixes != null && fixes.size > 0) {
                        val lastFix = fixes.get(fixes.size - 1) as p5.a_2?
                        if (lastFix != null && lastFix.b != null && lastFix.a != null) {
                            val location = state.h
                            if (location == null) {
                                q2.a_2.p("gnssdrift", "gnss drift no gps")
                                return
                            }
                            q2.a_2.javaClass
                            m8.a_2.a("request_agnss_drift_count")
                            val currentTimeMillis: Long = System.currentTimeMillis()
                            val result: p5.b_2
                            val speedConfidence: Double
                            // In spp mode the last fix is processed twice, with arguments 1 and 2.
                            // The first result is the one reported, and the second only supplies
                            // speedConfidence. A null from either call ends the method.
                            if ("spp" == n5.c_2.z) {
                                result = p5.c_2.c(0, currentTimeMillis, lastFix, location, null, 1, null) ?: return
                                val second = p5.c_2.c(0, currentTimeMillis, lastFix, location, null, 2, null) ?: return
                                val secondLocation = second.a
                                // -10.0 is negative, so it fails the speedConfidence > 0.0 test
                                // below and the listener is not called.
                                speedConfidence = if (secondLocation == null) -10.0 else secondLocation.m
                            } else {
                                // Other modes process the whole fix list in one call and take
                                // speedConfidence from result.h.
                                result = p5.c_2.d(currentTimeMillis, fixes, location, null, true) ?: return
                                speedConfidence = if (result.a == null) -10.0 else result.h
                            }
                            val listener = state.a
                            run drift@{
                                val resultLocation = result.a
                                // Reporting needs a listener, a location, b[0] and b[1] both equal
                                // to 1, and positive m and speedConfidence; any miss records
                                // 100739 instead.
                                if (listener != null && resultLocation != null && result.b[0] == 1 && result.b[1] == 1 &&
                                    resultLocation.m > 0.0 && speedConfidence > 0.0
                                ) {
                                    if ("tkf" == n5.c_2.z && result.c == 0) {
                                        val driftLocation = result.a
                                        // 精度、样本数或速度不达标时不采用
                                        if (driftLocation.m > 1.0 || result.g < 10 || driftLocation.i * 3.6 > 120.0) {
                                            q2.c_2.e(100740)
                                            return@drift
                                        }
                                    }
                                    result.a.i("chipSpeedConfidence", speedConfidence)
                                    result.a.i("softGnssType", 2)
                                    m8.a_2.a("agnss_drift_count")
                                    listener.D(-1, result.a)
                                    q2.c_2.e(100738)
                                } else {
                                    q2.c_2.e(100739)
                                }
                            }
                            // Runs whether or not the listener was called.
                            val isFallback = p5.c_2.i(result.b)
                            val mode = n5.c_2.C
                            if (mode != 0 || isFallback) {
                                // Called when mode C is nonzero or i() flags result.b; the fix
                                // list is passed only for mode 2 or a flagged result, otherwise
                                // null.
                                l3.a_2.i(
                                    currentTimeMillis,
                                    result,
                                    if (mode != 2 && !isFallback) null else fixes,
                                    location,
                                    state.j,
                                    state.k,
                                    speedConfidence
                                )
                            }
                        }
                    }
                } catch (e2: Exception) {
                    q2.a_2.k("gnssdrift", e2)
                }
            }
        }

        @JvmStatic
        fun alpnProtocolNames(protocols: List<Protocol>): ArrayList<String> {
            // Protocol.toString gives the ALPN id, so [HTTP_1_0, HTTP_2, HTTP_1_1] yields [h2,
            // http/1.1].
            val filtered = protocols.filter { it != Protocol.HTTP_1_0 }
            val names = ArrayList<String>(filtered.size)
            for (protocol in filtered) {
                names.add(protocol.toString())
            }
            return names
        }

        @JvmStatic
        fun hasAllPermissions(context: Context, strArr: Array<String>): Boolean {
            for (str in strArr) {
                // 0 is PackageManager.PERMISSION_GRANTED; the first missing permission returns
                // false, and an empty array returns true.
                if (ContextCompat.checkSelfPermission(context.applicationContext, str) != 0) {
                    return false
                }
            }
            return true
        }

        /** 每个协议名前写一个长度字节. */
        @JvmStatic
        fun concatLengthPrefixed(protocols: List<Protocol>): ByteArray {
            val buffer = Buffer()
            // Example: [HTTP_2, HTTP_1_1] gives 0x02 h2 0x08 http/1.1, 12 bytes; reading
            // buffer.size bytes drains the buffer into the result.
            for (name in alpnProtocolNames(protocols)) {
                buffer.writeByte(name.length)
                buffer.writeUtf8(name)
            }
            return buffer.readByteArray(buffer.size)
        }

        @JvmStatic
        fun getInstance(): AppHelper {
            // The unlocked check skips the lock once an instance exists, and the second check
            // inside the lock stops two threads from each creating one.
            if (instance == null) {
                synchronized(AppHelper::class.java) {
                    if (instance == null) {
                        instance = AppHelper(0)
                    }
                }
            }
            return instance!!
        }

        @JvmStatic
        fun isAndroid(): Boolean {
            // True only when java.vm.name is exactly Dalvik; a missing property gives false.
            return "Dalvik" == System.getProperty("java.vm.name")
        }

        /** 1 图片, 2 视频, 3 音频, 其余为图片和视频. */
        @JvmStatic
        fun hasMediaReadPermission(type: Int, context: Context): Boolean {
            // From API 33 each media type has its own permission, and type 0 there needs both
            // images and video. Below API 33 every type needs only READ_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= 33) {
                if (type == 1) {
                    return hasAllPermissions(context, arrayOf("android.permission.READ_MEDIA_IMAGES"))
                }
                if (type == 2) {
                    return hasAllPermissions(context, arrayOf("android.permission.READ_MEDIA_VIDEO"))
                }
                if (type == 3) {
                    return hasAllPermissions(context, arrayOf("android.permission.READ_MEDIA_AUDIO"))
                }
                return hasAllPermissions(context, arrayOf("android.permission.READ_MEDIA_IMAGES")) &&
                    hasAllPermissions(context, arrayOf("android.permission.READ_MEDIA_VIDEO"))
            }
            return hasAllPermissions(context, arrayOf("android.permission.READ_EXTERNAL_STORAGE"))
        }

        @JvmStatic
        fun requestPermissionsIfNeeded(
            fragment: PermissionFragment,
            permissions: Array<String>,
            callback: PermissionCallback
        ) {
            val groups = ArrayList<Array<String>>()
            groups.add(permissions)
            // A destroyed host activity ends the call with neither a request nor onGranted.
            if (ActivityCompatHelper.isDestroy(fragment.requireActivity())) {
                return
            }
            val activity = fragment.requireActivity()
            val missing = ArrayList<String>()
            for (group in groups) {
                for (permission in group) {
                    // Only ungranted permissions are collected, so a partly granted set asks just
                    // for the rest.
                    if (ContextCompat.checkSelfPermission(activity, permission) != 0) {
                        missing.add(permission)
                    }
                }
            }
            if (missing.size > 0) {
                // When anything is missing, the callback is stored on the fragment instead of
                // being called here.
                fragment.permissionCallback = callback
                val missingArray = missing.toTypedArray()
                if (fragment.host == null) {
                    throw IllegalStateException("Fragment $fragment not attached to Activity")
                }
                fragment.requestPermissions(missingArray, 10086)
                return
            }
            // With nothing missing, onGranted runs at once on the calling thread.
            callback.onGranted()
        }

        @JvmStatic
        fun stopCallService(context: AppCompatActivity, shouldCloseNotification: Boolean) {
            if (shouldCloseNotification) {
                // Notification 4202 is cancelled only on request, but the service is stopped
                // either way.
                context.getSystemService(NotificationManager::class.java).cancel(4202)
            }
            context.stopService(
                Intent(context, CallForegroundService::class.java)
            )
        }

        @JvmStatic
        fun endOwnedCall(context: Context, sessionId: Long): Boolean {
            // A non-positive id, or one whose decimal text fails ownerUserIdPattern, returns false
            // and touches neither notifications nor the service.
            if (sessionId > 0L) {
                val id = sessionId.toString()
                if (CallOwnerRegistry.ownerUserIdPattern.matches(id)) {
                    // 仅在挂起的通话属于该用户时取走它
                    val taken = synchronized(CallOwnerRegistry) {
                        // Reading and clearing pendingCall under one lock lets only a single
                        // caller receive the call object.
                        val pending = CallOwnerRegistry.pendingCall
                        if (pending == null) {
                            CallOwnerRegistry.NO_PENDING
                        } else if (pending.ownerUserId != id) {
                            CallOwnerRegistry.OWNER_MISMATCH
                        } else {
                            CallOwnerRegistry.pendingCall = null
                            pending.call
                        }
                    }
                    // No pending call still clears notifications, stops the service and returns
                    // true; only an owner mismatch returns false with nothing stopped.
                    if (taken != CallOwnerRegistry.NO_PENDING) {
                        if (taken == CallOwnerRegistry.OWNER_MISMATCH) {
                            return false
                        }
                        val call = taken as ServiceOwnedRealtimeCall
                        val endTask = androidx.activity.e_2(call, 15)
                        // Off the main thread the end task is only posted, so the notifications
                        // below may be cancelled before the call has ended.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            endTask.invoke()
                        } else {
                            call.mainHandler.post(CallTaskRunnable(1, endTask))
                        }
                    }
                    val nm = context.getSystemService(NotificationManager::class.java)
                    nm.cancel(4201)
                    nm.cancel(4202)
                    context.stopService(Intent(context, CallForegroundService::class.java))
                    return true
                }
            }
            return false
        }
    }

    override fun a(item: Any?, position: Int, offset: Int, count: Int) {
        // Only position is used; item, offset and count are ignored.
        z6.b_2.b(position)
    }

    override fun b(activity: FragmentActivity) {}

    override fun e(value: Any?) {}

    override fun f(resource: Any, file: File, options: Options): Boolean {
        // A resource that is not a Resource holding a GifDrawable throws an uncaught
        // ClassCastException; only an IOException from the write yields false.
        val drawable = (resource as Resource<*>).get() as GifDrawable
        try {
            ByteBufferUtil.toFile(drawable.buffer, file)
            return true
        } catch (e: IOException) {
            Log.isLoggable("GifEncoder", 5)
            return false
        }
    }

    override fun g(options: Options): Int {
        return 1
    }

    override fun h(context: Context): String? {
        val connection = b2.a_2(1)
        val intent = Intent()
        intent.setClassName(
            "com.samsung.android.deviceidservice",
            "com.samsung.android.deviceidservice.DeviceIdService"
        )
        // Flag 1 is Context.BIND_AUTO_CREATE. Once bound, finally always unbinds, even after a
        // value is returned, and a failed bind or any exception yields null.
        if (context.bindService(intent, connection, 1)) {
            try {
                return (w2.b_2.c(connection.a()) as w2.a_2).c()
            } catch (e: Exception) {
                return null
            } finally {
                context.unbindService(connection)
            }
        }
        return null
    }

    @Throws(IOException::class)
    override fun i(extractor: MediaExtractor, source: Any) {
        val descriptor = source as AssetFileDescriptor
        // Only the startOffset..startOffset+length slice of the descriptor is read, so an asset
        // inside a larger file is read on its own.
        extractor.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
    }

    override fun q(retriever: MediaMetadataRetriever, source: Any) {
        val descriptor = source as AssetFileDescriptor
        // Same slice rule as i(), for metadata reads.
        retriever.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
    }

    override fun s(): Any {
        // Kind 5 gives a TreeSet and kind 6 a ConcurrentSkipListMap. Every other kind gives
        // LinkedTreeMap(true).
        return when (kind) {
            5 -> TreeSet<Any>()
            6 -> ConcurrentSkipListMap<Any, Any>()
            else -> LinkedTreeMap<Any, Any>(true)
        }
    }

    override fun a(value: Any?): Boolean {
        // Null is accepted like any String; every other type gives false.
        return value is String || value == null
    }
}
