/*
 * Packs many small deferred actions into one Runnable. The kind fixed at construction decides how
 * first and second are cast and what run does. Several kinds do blocking work and then post a
 * follow-up to the main looper: kind 10 posts a kind 11 task carrying the snapshot it built, and
 * kinds 12 and 13 post their result callbacks. Kinds 0 and 5 are the wrappers SerialExecutor
 * queues, and their finally blocks drive its next task. Any kind value without its own branch
 * applies a typeface.
 */
package app.tasks

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import sollatix.CallRouteKind
import app.auth.AuthSessionStore
import app.cache.CacheClearCallback
import app.callback.UiCallback
import app.callback3.ConsentDialog
import callbacks.ApiResultHandler
import callbacks.DelegatingRunnable
import callbacks.GiftOverlayQueue
import app.chat.ChatMediaCallback
import app.chat.ChatResultCallback
import chat.cache.CachedChatSnapshot
import chat.cache.Result2 as ChatCacheResult
import app.feed.HomeController
import app.network.RequestOwner
import okhttp3.Call
import okhttp3.ResponseBody
import app.realtime.MessageArrived
import app.realtime.RealtimeEvent
import app.settings.AlertUtils
import app.splash.LocalDataCleaner
import app.splash.SplashCallback
import app.text.TypefaceTarget
import app.coroutine.ReferenceAdapter as PendingCallAction
import com.bumptech.glide.Glide
import com.obdavio.qinghuan.SplashActivity
import com.obdavio.qinghuan.chat.ChatActivity
import chat.cache.countMessages
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import constants.CacheFiles
import java.io.File
import account.storage.AccountCacheManager
import account.storage.CacheSpaceGuard
import account.storage.CacheStorageSnapshot
import account.storage.CleanupComplete
import account.storage.IncompleteUserPurge
import account.storage.PurgeNone
import account.storage.PurgeOutcome
import prefs.StringFormatter

/** Deferred task whose work is selected by [kind]; [first] and [second] carry its inputs. */
class TaskRunnable(val first: Any?, val second: Any?, val kind: Int) : Runnable {

    /**
     * Stores the command first and the executor second, which is the order kind 5 casts them in.
     */
    constructor(executor: SerialExecutor, runnable: Runnable) : this(runnable, executor, 5)

    constructor(owner: RequestOwner, call: Call?, body: ResponseBody?) : this(call, body, 6)

    constructor(action: () -> Any?, callback: (Boolean) -> Unit) : this(action, callback, 13)

    override fun run() {
        when (kind) {
        5 -> {
            val n = first as Runnable; val m = second as SerialExecutor
            // The finally block advances the serial queue even when the command throws, so one
            // failure cannot stall later tasks.
            try { n.run() } finally { m.scheduleNext() }
        }
        0 -> {
            val n = first as Runnable; val m = second as SerialExecutor
            try { n.run() } finally { m.scheduleNext() }
        }
        3 -> {
            val n = first as HomeController; val route = second as CallRouteKind
            // Reloads only if the controller is still active and its route has not changed since
            // scheduling, so stale refreshes are dropped.
            if (n.active && n.route == route) {
                n.lastUpdated = System.currentTimeMillis()
                n.load(true, route)
            }
        }
        7 -> {
            val callback = second as (List<Any>) -> Unit; val activity = first as AppCompatActivity
            // The message and the empty result are delivered only while the activity is alive, so
            // no toast reaches a closing screen.
            if (!activity.isFinishing && !activity.isDestroyed) {
                Toast.makeText(activity, "图片处理任务较多，请稍后重试", Toast.LENGTH_SHORT).show()
                callback(emptyList())
            }
        }
        6 -> {
            val call = first as Call?; val body = second as ResponseBody?
            runCatching { call?.cancel() }
            runCatching { body?.close() }
        }
        8 -> {
            val listeners = first as ArrayList<*>
            val state = second
            // Every listener is cast and called in list order with the same state object.
            for (index in 0 until listeners.size) (listeners[index] as (Any?) -> Unit)(state)
        }
        10 -> {
            val root = second as (CacheStorageSnapshot) -> Unit; val manager = first as CacheSpaceGuard
            val appContext = manager.appContext
            val outer = File(appContext.cacheDir, "qinghuan-media")
            // Counts every top-level cache entry except qinghuan-media, plus qinghuan-media/tmp,
            // so that media folder's other subfolders are not counted as temporary.
            val tmp = (appContext.cacheDir.listFiles()?.filterNot { it.name == "qinghuan-media" }?.sumOf { AlertUtils.directorySize(it) } ?: 0L) + AlertUtils.directorySize(File(outer, "tmp"))
            // Ids of 0 or below count as signed out. The database, voice, message and media
            // figures then all fall back to zero.
            val userId = AuthSessionStore(appContext).loadSession()?.user?.id?.takeIf { it > 0L }
            val account = userId?.let { com.bumptech.glide.c_2.s(it) }
            val chat = account?.let {
                val primary = appContext.getDatabasePath("qinghuan-chat-$it.db")
                // The WAL and SHM sidecar files are added, so the chat figure covers
                // uncheckpointed writes too.
                listOf(primary, File(primary.absolutePath + "-wal"), File(primary.absolutePath + "-shm")).sumOf { file -> AlertUtils.directorySize(file) }
            } ?: 0L
            // Any failure while opening or counting the database yields 0 instead of aborting the
            // scan.
            val messages = account?.let { runCatching { ChatCacheDatabase.limitConfig.getDatabase(appContext, it).getCacheStore().countMessages(it) }.getOrDefault(0) } ?: 0
            val media = userId?.let { File(appContext.filesDir, "chat_media/$it") }
            val image = AlertUtils.directorySize(File(appContext.cacheDir, "qinghuan-media/image"))
            val voice = account?.let { AlertUtils.directorySize(File(outer, "$it/chat-voice")) } ?: 0L
            val staleCache = AccountCacheManager(appContext).bytesExcludingOwner(account)
            val media1 = media?.let(AlertUtils::directorySize) ?: 0L
            // Counts finished media files and skips .tmp partials. The snapshot takes the larger
            // of the two counts, e.g. 120 in the database and 130 on disk gives 130.
            val liveMessages = media?.walkTopDown()?.count { it.isFile && !it.name.endsWith(".tmp") } ?: 0
            val snapshot = CacheStorageSnapshot(tmp, image, voice, chat, staleCache, media1, maxOf(messages, liveMessages))
            // The scan runs off the main thread, and the snapshot goes back to the main looper as
            // a kind 11 task.
            Handler(Looper.getMainLooper()).post(TaskRunnable(root, snapshot, 11))
        }
        11 -> {
            val callback = first as (CacheStorageSnapshot) -> Unit; callback(second as CacheStorageSnapshot)
        }
        9 -> {
            val content = first as String
            val bytes = second as ByteArray
            val file = CacheFiles.fileFor(content)
            // On any exception the file is deleted, so a partial write is not left behind.
            try { if (!file.exists()) file.createNewFile(); file.outputStream().use { it.write(bytes) } } catch (e: Exception) { file.delete() }
        }
        16 -> {
            val scrollView = first as ScrollView; val dialog = second as ConsentDialog
            // canScrollVertically(1) is false once the bottom is reached. The checkbox is then
            // enabled and restyled a single time.
            if (!scrollView.canScrollVertically(1)) {
                val checkBox = dialog.secondary as CheckBox
                if (!checkBox.isEnabled) {
                    checkBox.isEnabled = true
                    checkBox.text = "我已完整阅读并同意以上内容"
                    checkBox.setTextColor(Color.parseColor("#4E444F"))
                }
            }
        }
        13 -> {
            val callback = second as (Boolean) -> Unit
            val action = first as () -> Boolean
            // A thrown exception counts as false. The result is posted to the main looper for the
            // callback.
            val result = runCatching { action() }.getOrDefault(false)
            Handler(Looper.getMainLooper()).post(UiCallback(callback, result))
        }
        2 -> QinghuanApiClient.deliverResult(first as (ApiResult<Any?>) -> Unit, second as ApiResult<Any?>)
        17 -> {
            val content = second as ChatActivity
            val id = first as String
            // The sound plays only for the open peer while resumed. A resumed screen reloads
            // history unless a load is already running. A paused one clears the pending voice
            // target and marks voiceRetry.
            if (id == content.peer?.personId && content.resumed) AlertUtils.playMessageSound(content)
            when { content.resumed && !content.historyLoading -> content.loadHistory(); !content.resumed -> { content.pendingVoiceTarget = null; content.voiceRetry = true } }
        }
        20 -> {
            val callback = first as ApiResultHandler; callback(second as ChatCacheResult)
        }
        15 -> {
            val callback = first as SplashCallback
            val value = second as Context?
            val result = runCatching { LocalDataCleaner.clearLocalData(value!!) }
            callback(result.getOrDefault(false))
        }
        4 -> {
            val event = first as RealtimeEvent; val activity = second as MainActivity
            val outcome = event is MessageArrived
            // The sound plays for every MessageArrived, but the list is reloaded and a refresh
            // scheduled only while the activity is at least RESUMED.
            if (outcome) AlertUtils.playMessageSound(activity)
            if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                if (outcome) {
                    val sender = (event as MessageArrived).senderUserId
                    val userId = StringFormatter.format(sender, "peerUserId", sender)
                    // A blank id skips the forced-unread mark but also the reload in this branch.
                    if (userId.isNotBlank()) { activity.messagesController?.forcedUnreadIds?.add(userId); activity.messagesController?.reload() }
                } else {
                    activity.messagesController?.reload()
                }
                activity.scheduleMessageRefresh()
            }
        }
        1 -> {
            val view = first as View; val manager = second as GiftOverlayQueue
            // Fades the view out while growing it to 110 percent over 260 ms, then runs the
            // manager's DelegatingRunnable.
            view.animate().alpha(0f).scaleX(1.10f).scaleY(1.10f).setDuration(260L).withEndAction(DelegatingRunnable(manager, 0)).start()
        }
        18 -> {
            val content = first as ChatResultCallback
            // A failure is passed on unchanged; any success is reported as Unit.
            content((second as Result<*>).map { })
        }
        12 -> {
            val left = first as CacheSpaceGuard; val action = second as PendingCallAction
            val result = runCatching {
                // Glide requires clearDiskCache to run off the main thread. Only the success flag
                // is handed back on the main looper.
                Glide.get(left.appContext).clearDiskCache()
            }
            Handler(Looper.getMainLooper()).post(CacheClearCallback(result.isSuccess, left, action))
        }
        19 -> {
            val content = first as ChatMediaCallback; content(second as CachedChatSnapshot)
        }
        14 -> {
            val content = first as SplashActivity
            val activity = second as PurgeOutcome
            // The flag is cleared before the outcome is handled. PurgeNone and CleanupComplete
            // send the user to login and schedule the launch. IncompleteUserPurge only marks
            // recovery and shows a long toast, so the launch waits for a retry.
            content.purgeStarted = false
            when (activity) {
                PurgeNone, is CleanupComplete -> { content.needsLogin = true; content.purgeRecovering = false; content.tryScheduleLaunch() }
                is IncompleteUserPurge -> {
                    content.purgeRecovering = true
                    Toast.makeText(content, "已注销账号的本机数据尚未安全清理；轻触启动页重试", Toast.LENGTH_LONG).show()
                }
            }
        }
        else -> {
            (first as TypefaceTarget).applyTypeface(second as Typeface)
        }
    }
    }
}
