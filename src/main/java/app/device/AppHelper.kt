/*
 * Gathers device and app helpers: static functions read the network type, build and start call
 * screens, copy asset trees to disk and hand out SharedPreferences wrappers. The AppHelper class
 * implements many interfaces, and the integer type passed to its constructor picks how some of
 * them behave. Most interface methods do nothing or return null; the real work sits in create,
 * getId and toString, each branching on type. getInstance lazily builds one shared instance of
 * type 0 under the class lock. getId either queries a content provider whose result is cached with
 * an expiry, or calls a method held by ReflectedMethodHolder.
 */
package app.device

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.database.Cursor
import android.net.NetworkInfo
import android.net.Uri
import androidx.fragment.app.FragmentManager
import app.auth.AuthSessionStore
import app.call2.CallMode
import app.call2.ObjectPool
import app.chat.util.ChatCacheHelper
import app.playback.VideoSizeListener
import cache.CacheClearable
import com.bumptech.glide.manager.h_2
import com.bumptech.glide.manager.i_2
import com.bumptech.glide.manager.k_2
import com.bumptech.glide.manager.n_2
import com.obdavio.qinghuan.call.CallActivity
import com.obdavio.qinghuan.network.RealtimeCall
import core.AppContextHolder
import deviceid.ReflectedMethodHolder
import diskcache.DiskCache
import diskcache.DiskCacheKey
import fileutil.IoUtils
import http.AccostCallback
import http.PendingAccostStore
import http.RequestKey
import http.ResultCallback
import listeners.ItemClickListener
import openid.OpenIdCache
import openid.OpenIdProvider
import ordinals.OrdinalTable
import prefs.SharedPrefsWrapper
import records.AccostRecord
import reflect.AppReflection
import requests.RequestLifecycle
import storage.DataSession
import tasks.CacheKeyUpdater
import tasks.ConnectivityExecutor
import tasks.NetworkInfoTask
import typecheck.ValueTypeCheck
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.TreeMap
import java.util.concurrent.TimeUnit

/**
 * The type value given here decides what create, getId and toString return; for example type 5
 * makes create yield an ArrayDeque and type 18 makes toString yield "f8".
 */
open class AppHelper(i: Int) : ValueTypeCheck, CacheClearable, DiskCache, h_2, n_2, RequestLifecycle, VideoSizeListener, CacheKeyUpdater, ItemClickListener, ResultCallback, AccostRecord {

    /**
     * Both arguments are ignored; instances built this way always have type 9.
     */
    constructor(owner: k_2, fragmentManager: FragmentManager) : this(9)
    companion object {

        @JvmStatic
        fun getPreferences(name: String): SharedPrefsWrapper {
            // A new wrapper is built on every call, each pointing at the named preferences of the
            // application context held by AppContextHolder.
            val kvUtilWrapper = SharedPrefsWrapper()
            kvUtilWrapper.preferences = AppContextHolder.appContext.getSharedPreferences(name, 0)
            return kvUtilWrapper
        }

        @JvmField
        var unknownLabel: String = "unknow"

        @JvmStatic
        fun getNetworkType(context: Context?): Int {
            // Any exception lands in the empty catch and the method falls through to 16. This
            // includes a failed cast of the executor result and the NullPointerException thrown
            // for an unexpected table value.
            try {
                val appContext = context?.applicationContext
                val unit = TimeUnit.SECONDS
                // The NetworkInfo comes from ConnectivityExecutor running a NetworkInfoTask on the
                // application context; a null context passes a null appContext along unchanged.
                val info = ConnectivityExecutor.execute(
                    2,
                    10L,
                    unit,
                    ChatCacheHelper(23),
                    NetworkInfoTask(appContext, 1),
                    false,
                    10L,
                    unit,
                    null,
                    false
                ) as NetworkInfo?
                if (info != null && info.type == 0) {
                    // For network type 0 the subtype is matched against the table below; for
                    // example subtype 13 maps back to 10, while a subtype absent from the table
                    // skips every entry and the method returns 16.
                    val subtype = info.subtype
                    // Every code in the table is distinct, so at most one entry can match a given
                    // subtype.
                    for (networkType in OrdinalTable.values(16)) {
                        // TelephonyManager subtype belonging to each network type
                        val subtypeCode = when (networkType) {
                            1 -> 0
                            2 -> 1
                            3 -> 2
                            4 -> 4
                            5 -> 5
                            6 -> 6
                            7 -> 12
                            8 -> 8
                            9 -> 3
                            10 -> 13
                            11 -> 11
                            12 -> 9
                            13 -> 10
                            14 -> 15
                            15 -> 20
                            // Value 16 carries code -1 here and is also the fallback result at the
                            // end of the method.
                            16 -> -1
                            else -> throw NullPointerException()
                        }
                        if (subtypeCode == subtype) {
                            return networkType
                        }
                    }
                } else if (info != null && info.type == 1) {
                    // Network type 1 returns 1 without looking at the subtype.
                    return 1
                }
            } catch (exception3: Exception) {
            }
            // Reached when info is null, its type is neither 0 nor 1, no subtype matches, or an
            // exception was swallowed.
            return 16
        }

        @JvmStatic
        fun createCallIntent(context: ContextWrapper, personId: String, roomId: String, mode: CallMode): Intent {
            // Extras are keyed by fixed strings; mode is stored as the CallMode constant's name,
            // and foreground_return is always true for intents built here.
            return Intent(context, CallActivity::class.java)
                .putExtra("person_id", personId)
                .putExtra("mode", mode.name)
                .putExtra("realtime_room_id", roomId)
                .putExtra("foreground_return", true)
                .addFlags(537001984)
        }

        @JvmStatic
        fun launchIncomingCall(context: Context, call: RealtimeCall, autoAnswer: Boolean): Boolean {
            // A null pool id means no launch was registered, so nothing starts and false is
            // returned.
            val poolId = ObjectPool.getInstance(context, call) ?: return false
            // Mode becomes "VIDEO" only when call.mode equals "video" exactly; any other value,
            // including different casing, becomes "VOICE".
            val intent = Intent(context, CallActivity::class.java)
                .putExtra("person_id", call.peerUserId)
                .putExtra("mode", if (call.mode == "video") "VIDEO" else "VOICE")
                .putExtra("incoming_scene", true)
                .putExtra("realtime_room_id", call.roomId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // started from the application context
            intent.putExtra("realtime_launch_id", poolId)
            // Without a stored session or user the id is 0, and that 0 is still passed to the
            // ringing check.
            val session = AuthSessionStore(context).loadSession()
            val authUser = session?.user
            val userId = if (authUser != null) authUser.id else 0L
            // Immediate answer is requested only when autoAnswer is set and the ringing check
            // agrees for this room.
            if (autoAnswer && app.util2.AppHelper.isIncomingRingingCall(userId, call, call.roomId)) {
                intent.putExtra("answer_incoming_immediately", true)
            }
            // A Throwable of any kind from startActivity is turned into false rather than
            // propagated.
            val start = try {
                context.startActivity(intent)
                true
            } catch (e: Throwable) {
                false
            }
            // On failure the registered launch id is dropped from pendingLaunches so it does not
            // stay pending with no activity behind it.
            if (!start) {
                ObjectPool.pendingLaunches.remove(poolId)
            }
            return start
        }

        @JvmStatic
        fun copyAssets(oldPath: String, newPath: String): Boolean {
            // Copies recursively: a path whose asset listing has entries is treated as a
            // directory, and anything else as a single file.
            try {
                // An empty source or target path gives false without touching assets.
                if (!IoUtils.isEmpty(oldPath) && !IoUtils.isEmpty(newPath)) {
                    val fileNames = AppContextHolder.appContext.getAssets().list(oldPath)
                    val separatorChar = File.separator
                    if (fileNames != null && fileNames.isNotEmpty()) {
                        var topDir = File(newPath)
                        // The directory case returns true once the target directory exists, even
                        // if copying some child fails, because the results of the recursive calls
                        // are ignored.
                        if (topDir.exists() || topDir.mkdirs()) {
                            for (fileName in fileNames) {
                                copyAssets(("$oldPath$separatorChar$fileName"), ("$newPath$separatorChar$fileName"))
                            }
                            return true
                        }
                    } else {
                        // A path with no listed entries is opened as a file; if it cannot be
                        // opened, the exception is swallowed and false results.
                        AppContextHolder.appContext.getAssets().open(oldPath).use { inputStream ->
                            if (inputStream.available() > 0) {
                                // Only an asset with bytes available is written, and an existing
                                // target is deleted first; an empty asset yields false.
                                var topDir = File(newPath)
                                if (topDir.exists()) {
                                    topDir.delete()
                                }
                                IoUtils.copy(inputStream, FileOutputStream(topDir))
                                return true
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
            return false
        }

        @Volatile
        @JvmField
        var cachedInstance: AppHelper? = null

        @JvmField
        var spareInstance: AppHelper? = null

        @JvmStatic
        fun getInstance(): AppHelper? {
            // Double-checked creation: the outer null test skips locking once the instance exists,
            // and the inner test stops two threads that both passed the outer test from each
            // building an instance.
            if (sharedInstance == null) {
                synchronized(AppHelper::class.java) {
                    if (sharedInstance == null) {
                        sharedInstance = AppHelper(0)
                    }
                }
            }
            return sharedInstance
        }

        @JvmField
        var sharedInstance: AppHelper? = null
    }

    @JvmField
    val type: Int = i

    override fun accepts(value: Any?): Boolean {
        // Only String values and null are accepted.
        return value is String || value == null
    }

    override fun create(): Any {
        // Type 5 yields an empty ArrayDeque; every other type yields an empty TreeMap.
        if (type == 5) {
            return ArrayDeque<Any>()
        }
        return TreeMap<Any, Any>()
    }

    override fun update(bs: ByteArray, value: Any?, digest: MessageDigest) {}

    override fun clear() {}

    /**
     * The value must be a MutableList; any other object fails the cast with ClassCastException
     * before anything is cleared.
     */
    override fun reset(value: Any?) {
        (value as MutableList<*>).clear()
    }

    override fun get(request: RequestKey, callback: AccostCallback) {}

    override fun post(request: RequestKey, callback: AccostCallback) {}

    override fun getId(context: Context?): String? {
        // Type 3 reads from the content provider; every other type delegates to the method held by
        // ReflectedMethodHolder.
        return when (type) {
            3 -> {
                // Meizu Flyme OpenID content provider
                var result: String? = null
                if (context != null) {
                    val application: Context? = try {
                        // The ActivityThread.currentApplication method is looked up once, stored
                        // in AppReflection and invoked statically with a null receiver. Any
                        // failure leaves application null, and the method then returns null.
                        if (AppReflection.currentApplicationMethod == null) {
                            val findMethod = Class.forName("android.app.ActivityThread")
                                .getMethod("currentApplication")
                            AppReflection.currentApplicationMethod = findMethod
                            findMethod.isAccessible = true
                        }
                        AppReflection.currentApplicationMethod!!.invoke(null) as Context?
                    } catch (exc: Exception) {
                        null
                    }
                    // Support is checked against the current application before the passed
                    // context's application context is used for the query.
                    if (application != null && OpenIdProvider.getInstance().isSupported(application, false)) {
                        val provider = OpenIdProvider.getInstance()
                        val appContext = context.applicationContext
                        val cache = provider.cache as OpenIdCache
                        // A cached value is returned while its expiry still lies in the future, so
                        // no provider query is made.
                        if (cache.expiresAt > System.currentTimeMillis()) {
                            result = cache.value as String?
                        } else if (provider.isSupported(appContext, true)) {
                            val uri = Uri.parse("content://com.meizu.flyme.openidsdk/")
                            var cursor: Cursor? = null
                            try {
                                cursor = appContext.contentResolver
                                    .query(uri, null, null, arrayOf(cache.queryKey as String?), null)
                                if (cursor != null) {
                                    val parsed = OpenIdProvider.parse(cursor)
                                    result = parsed.value
                                    cache.value = result
                                    cache.expiresAt = parsed.expiresAt
                                    // A code other than 1000 clears the support state and re-runs
                                    // the check, with false first and then with true if that
                                    // reports no support. The parsed value is still returned and
                                    // cached.
                                    if (parsed.code != 1000) {
                                        provider.resetSupport(appContext)
                                        if (!provider.isSupported(appContext, false)) {
                                            provider.isSupported(appContext, true)
                                        }
                                    }
                                } else if (provider.isSupported(appContext, false)) {
                                    // A null cursor leads to the second support check only when
                                    // the first one reports support.
                                    provider.isSupported(appContext, true)
                                }
                            } catch (exc: Exception) {
                            } finally {
                                // The cursor is closed whether the query and parse succeed or
                                // throw.
                                cursor?.close()
                            }
                        }
                    }
                }
                result
            }
            else -> {
                // Provider reached through a reflectively loaded id method
                var result: String? = null
                // Context, providerClass and instance must all be present; otherwise null is
                // returned.
                if (context != null && ReflectedMethodHolder.providerClass != null && ReflectedMethodHolder.instance != null) {
                    val method = ReflectedMethodHolder.getIdMethod
                    val instance = ReflectedMethodHolder.instance
                    if (instance != null && method != null) {
                        try {
                            // The reflected method is called with the context, and a non-null
                            // result is cast to String; a failure in the call or the cast leaves
                            // null.
                            val result2 = method.invoke(instance, context)
                            if (result2 != null) {
                                result = result2 as String
                            }
                        } catch (exception: Exception) {
                        }
                    }
                }
                result
            }
        }
    }

    override fun b(listener: i_2) {
        // The listener is started as soon as it is handed over, while c does nothing with it.
        listener.onStart()
    }

    override fun c(listener: i_2) {
    }

    override fun get(request: RequestKey): PendingAccostStore? {
        return null
    }

    override fun post(request: RequestKey): PendingAccostStore? {
        return null
    }

    override fun cancelRequest(request: RequestKey) {}

    override fun put(key: DiskCacheKey, session: DataSession) {}

    override fun get(key: DiskCacheKey): File? {
        return null
    }

    override fun onEvent(code: Int, payload: Any?) {
        // For codes 6, 7 and 8 the payload is only cast to Throwable, and nothing else happens. A
        // payload of another type throws ClassCastException.
        if (code == 6 || code == 7 || code == 8) {
            payload as Throwable?
        }
    }

    override fun toString(): String {
        return if (type == 18) {
            // For type 18, 248 becomes "f8"; it already has two characters, so no leading zero is
            // added, while a value below 16 would get one.
            val hexString = Integer.toHexString(248)
            if (hexString.length == 1) "0".plus(hexString) else hexString
        } else {
            super.toString()
        }
    }

    /**
     * Returns the signatures from the package info; a package name that is not installed makes
     * getPackageInfo throw NameNotFoundException.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getSignatures(manager: PackageManager, packageName: String): Array<Signature>? =
        manager.getPackageInfo(packageName, 0x00000040).signatures
}
