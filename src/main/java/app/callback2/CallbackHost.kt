/*
 * Routes many callback interfaces through one class: each constructor pairs an integer type with a
 * delegate object, and every callback casts the delegate to the type it expects and forwards the
 * call. Only execute, stop, onLooperPrepared and onEvent switch on type; the other methods always
 * assume one delegate kind, so the constructor used must match the callbacks that will fire. The
 * ConfigSource getters accept a null delegate and then return fixed defaults. On the storage side,
 * prepareStorage measures the table and calls trimDatabase when a write would go past the size
 * limit.
 */
package app.callback2

import android.content.Context
import android.content.res.Resources
import android.os.SystemClock
import android.view.View
import android.widget.TextView

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.viewpager2.widget.ViewPager2

import com.alipay.sdk.app.AuthTask
import com.amap.location.support.bean.location.AmapLocation
import com.autonavi.jni.location.security.NativeCore
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.ApiRequestSlot

import accessibility.ViewCommand

import adapter.DiffHost

import algo.AlgoListener
import algo.AlgoRequest

import auth.AuthErrors
import app.auth.AuthSessionStore
import app.auth.OneClickLoginController

import blacklist.BlacklistDatabase

import buffer.BufferPolicy

import common.DrawableResource
import common.LocationCallback

import config.ConfigSource

import connection.SupportConnection

import cursor.DbCursor

import diff.ListChangeCallback

import driver.DriverConnection

import engine.LocationEngine

import events.EventCenter

import filter.LocationFilter

import fps.FpsCollector
import fps.FpsSampler
import fps.FpsSensorManager

import gnss.GnssAlgoManager

import locationguard.LocationGuarder

import location.LocationHub

import locations.GnssLocation

import locator.ViewFinder

import app.util3.EdgeToEdgeHelper

import looper.LooperCallback

import monitoring.MonitorRegistry

import options.DecodeOptions

import pager.PageAccessibility

import providers.GnssProviderImpl

import resource.ImageResource

import scan.ScanScheduler

import sensors.SensorServiceImpl

import settings.SettingsHolder

import state.ActivityState

import status.StatusResponse

import storage.RecordStore

import store.StoreException

import sync.SyncTask

import task.TaskHandler

import text.TextHelper

import thread.LooperHandler
import thread.WorkerThread

import transcode.Transcoder

import util.IoUtils
import locationguard.TimeUtils

/**
 * Shared callback implementation; [type] selects the behaviour of a call and
 * [delegate] holds the object it acts on.
 */
class CallbackHost : store.SollatixValidator, driver.SollatixValidator, BufferPolicy, engine.SollatixValidator,
    looper.SollatixValidator, LooperCallback, ApiRequestHandle, Transcoder, BlacklistDatabase, ViewCommand,
    TokenResultListener, ListChangeCallback {
    /**
     * Fixed at construction; it picks the branch in the four switching methods, and any value they
     * do not name falls into their else branch.
     */
    val type: Int
    /**
     * Cast on every call, so a delegate of the wrong class throws ClassCastException when the
     * callback runs, not when the host is built.
     */
    var delegate: Any? = null

    /**
     * Leaves delegate null, so until it is assigned only the ConfigSource getters, which fall back
     * to defaults, can be called.
     */
    constructor(type: Int) {
        this.type = type
    }

    // Runs [task] through a handler created for [handler]
    constructor(handler: LooperHandler, task: Runnable) {
        type = 18
        // The callback carries the task together with a handler built on the given looper handler;
        // onLooperPrepared uses this constructor to give an FpsCollector its timer.
        val callback = LocationCallback(19, false)
        callback.task = task
        callback.handler = ViewFinder.handlers.create(handler, null)
        delegate = callback
    }

    constructor(delegate: Any?, type: Int) {
        this.type = type
        this.delegate = delegate
    }

    constructor(context: Context) {
        type = 8
        // Taking the application context keeps the session store from holding on to a
        // shorter-lived Activity or Service context.
        delegate = AuthSessionStore(context.applicationContext)
    }

    constructor(openHelper: SupportSQLiteOpenHelper) {
        type = 1
        delegate = openHelper
    }

    constructor(view: TextView) {
        type = 11
        delegate = TextHelper(view)
    }

    constructor() {
        type = 25
        delegate = Any()
    }

    override fun isEnabledOrDefault(): Boolean {
        // Each ConfigSource getter follows this pattern: a null delegate yields a default (enabled
        // true, delay 0, retries 6, priority 10, interval 1000, level 5, max count 100,
        // ready/running/active false), and a delegate of another class throws on the cast.
        val config = delegate as ConfigSource?
        if (config != null) {
            return config.isEnabledOrDefault()
        }
        return true
    }

    override fun getDelay(): Long {
        val config = delegate as ConfigSource?
        if (config != null) {
            return config.getDelay()
        }
        return 0L
    }

    override fun getBufferSize(): Long {
        // Read from the record store's settings JSON; when the key is absent the buffer size is
        // 30000.
        return (delegate as RecordStore).settings.json.optLong("bufferSize", 30000L)
    }

    override fun cancel() {
        (delegate as ApiRequestSlot).cancel()
    }

    override fun getRetryCount(): Int {
        val config = delegate as ConfigSource?
        if (config != null) {
            return config.getRetryCount()
        }
        return 6
    }

    override fun execute() {
        when (type) {
            0 -> {
                // Type 0 removes the "cache" entry before refreshing, while stop only refreshes.
                val controller = delegate as CacheController
                controller.store.remove("cache")
                controller.refresh()
            }
            6 -> (delegate as SyncTask).restart()
            else -> (delegate as StatusResponse).update()
        }
    }

    override fun getPriority(): Int {
        val config = delegate as ConfigSource?
        if (config != null) {
            return config.getPriority()
        }
        return 10
    }

    override fun openConnection(fileName: String): DriverConnection {
        // A null database name means the helper is configured in memory, so only ":memory:" is
        // accepted; otherwise the names must match.
        val openHelper = delegate as SupportSQLiteOpenHelper
        val databaseName = openHelper.databaseName
        if (databaseName == null) {
            // Example: a helper named "/data/x/app.db" accepts "app.db" through the last-segment
            // comparison but rejects "other.db" with IllegalArgumentException.
            require(fileName == ":memory:") {
                "This driver is configured to open an in-memory database but a file-based named '" + fileName +
                    "' was requested."
            }
        } else {
            // the same file may be given by full path or by name only
            require(
                databaseName == fileName ||
                    databaseName.substringAfterLast('/') == fileName.substringAfterLast('/')
            ) {
                "This driver is configured to open a database named '" + openHelper.databaseName + "' but '" +
                    fileName + "' was requested."
            }
        }
        // The writable database is opened on demand, so this call may create or upgrade the file.
        return SupportConnection(openHelper.writableDatabase)
    }

    /**
     * The four list-change callbacks forward positions and counts unchanged to the DiffHost
     * adapter.
     */
    override fun onInserted(position: Int, count: Int) {
        (delegate as DiffHost).adapter.notifyInserted(position, count)
    }

    override fun isReady(): Boolean {
        val config = delegate as ConfigSource?
        if (config != null) {
            return config.isReady()
        }
        return false
    }

    /**
     * Frees [excess] bytes: first drops expired records, then deletes the oldest
     * blocks of records until enough space is free.
     */
    fun trimDatabase(currentSize: Long, excess: Long): Boolean {
        // Removes expired rows first, subtracts the space they held from the bytes still to free,
        // then deletes blocks of blockCount rows until that amount drops to zero or below. Any
        // failure returns false.
        val recordStore = delegate as RecordStore
        var remaining = excess
        var deleted: Int
        try {
            // Rows whose time is older than now minus validityTimeInDB (default 864000000 ms)
            // count as expired.
            deleted = recordStore.provider.delete(
                recordStore.table, "time < ?",
                arrayOf(
                    (System.currentTimeMillis() -
                        recordStore.settings.json.optLong("validityTimeInDB", 864000000L)).toString()
                )
            )
        } catch (e: Exception) {
            EdgeToEdgeHelper.exception(recordStore.tag, e)
            // A failed expiry delete is logged and treated as zero deletions, so trimming
            // continues with the block loop.
            deleted = 0
        }
        // The sum is queried again only when rows were actually removed, because only then has the
        // stored size changed.
        if (deleted > 0) {
            // count the space freed by removing expired records
            var cursor: DbCursor? = null
            try {
                cursor = recordStore.provider.query(recordStore.table, arrayOf("sum(size)"), null, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    // Example: currentSize 1200000 and a new sum of 900000 means 300000 bytes were
                    // freed; an excess of 400000 leaves 100000 still to free.
                    remaining -= currentSize - cursor.getLong(0)
                } else {
                    return false
                }
            } catch (e: Exception) {
                EdgeToEdgeHelper.exception(recordStore.tag, e)
                return false
            } finally {
                IoUtils.closeQuietly(cursor)
            }
        }
        while (remaining > 0L) {
            var cursor: DbCursor? = null
            try {
                val dbProvider = recordStore.provider
                // Sums the size column over the first blockCount rows (default 50) the table
                // returns, which is how much one block delete will free.
                val sql = "select sum(size) from (select * from " + recordStore.name + " limit 0, " +
                    recordStore.settings.json.optInt("blockCount", 50) + ")"
                cursor = try {
                    dbProvider.helper.rawQuery(recordStore.name, sql)
                } catch (e: StoreException) {
                    EdgeToEdgeHelper.error("DBProvider", e.message, e)
                    // After a StoreException the provider is reopened and the cursor stays null,
                    // so this pass returns false rather than retrying.
                    dbProvider.reopen()
                    null
                }
                if (cursor != null && cursor.moveToFirst()) {
                    val blockSize = cursor.getLong(0)
                    // A zero or negative block sum would never reduce remaining, so the loop stops
                    // here instead of spinning.
                    if (blockSize <= 0L) {
                        return false
                    }
                    // Deletes every row whose ID is below the ID of the row at offset blockCount,
                    // which is the first block when IDs ascend in scan order.
                    val deleteSql = "delete from " + recordStore.name + " where ID < ( select ID from " +
                        recordStore.name + " limit " + recordStore.settings.json.optInt("blockCount", 50) + ", 1)"
                    recordStore.provider.helper.execSql(deleteSql)
                    // Example: remaining 100000 and a block of 60000 leaves 40000, so a second
                    // block is deleted on the next pass.
                    remaining -= blockSize
                } else {
                    return false
                }
            } catch (e: Exception) {
                EdgeToEdgeHelper.exception(recordStore.tag, e)
                return false
            } finally {
                IoUtils.closeQuietly(cursor)
            }
        }
        return true
    }

    override fun stop() {
        when (type) {
            // Unlike execute, type 0 refreshes without removing the "cache" entry first.
            0 -> (delegate as CacheController).refresh()
            6 -> (delegate as SyncTask).restart()
            else -> (delegate as StatusResponse).update()
        }
    }

    override fun getInterval(): Float {
        val config = delegate as ConfigSource?
        if (config != null) {
            return config.getInterval()
        }
        return 1000.0f
    }

    override fun isRunning(): Boolean {
        val config = delegate as ConfigSource?
        if (config != null) {
            return config.isRunning()
        }
        return false
    }

    override fun supportsConnectionPool(): Boolean {
        return true
    }

    override fun getLevel(): Int {
        val config = delegate as ConfigSource?
        if (config != null) {
            return config.getLevel()
        }
        return 5
    }

    override fun onTokenFailed(result: String) {
        val controller = delegate as OneClickLoginController
        // Unparseable JSON yields a null TokenRet, whose null code falls to the else branch and
        // reaches fail.
        val ret = runCatching { TokenRet.fromJson(result) }.getOrNull()
        val code = ret?.code
        when (code) {
            "700000", "700010", "700011" -> {
                controller.authHelper?.quitLoginPage()
                controller.onCancelled.invoke()
            }
            "700001" -> {
                controller.authHelper?.quitLoginPage()
                controller.onOtherLogin.invoke()
            }
            else -> controller.fail(AuthErrors.messageFor(ret?.code))
        }
    }

    override fun onTokenSuccess(result: String) {
        val controller = delegate as OneClickLoginController
        val ret = runCatching { TokenRet.fromJson(result) }.getOrNull()
        val code = ret?.code
        // "600001" only reports that the login page is shown
        if (code != "600001") {
            if (code == "600000") {
                // ret cannot be null here, because its code matched "600000"; a missing token
                // becomes an empty string.
                val token = ret!!.token ?: ""
                if (token.isBlank()) {
                    // A blank token is reported through fail with a fixed message instead of
                    // reaching onToken.
                    controller.fail("\u53f7\u7801\u8ba4\u8bc1\u672a\u8fd4\u56de\u6709\u6548\u51ed\u8bc1")
                } else {
                    controller.onToken.invoke(token)
                }
            } else {
                // Null codes from unparseable results also come here.
                controller.fail(AuthErrors.messageFor(ret?.code))
            }
        }
    }

    override fun getMaxCount(): Int {
        val config = delegate as ConfigSource?
        if (config != null) {
            return config.getMaxCount()
        }
        return 100
    }

    override fun saveAll(list: ArrayList<*>?) {
        val recordStore = delegate as RecordStore
        // Errors are logged and swallowed, so the caller learns nothing of a failed insert; after
        // a StoreException the provider is reopened for later calls.
        try {
            val dbProvider = recordStore.provider
            val table = recordStore.table
            try {
                dbProvider.helper.insertAll(list, table)
            } catch (e: StoreException) {
                EdgeToEdgeHelper.error("DBProvider", e.message, e)
                dbProvider.reopen()
            }
        } catch (e: Exception) {
            EdgeToEdgeHelper.exception(recordStore.tag, e)
        }
    }

    override fun reset() {
    }

    fun getRatio(): Float {
        // Only the delegate's presence is checked; the value itself comes from the shared
        // SettingsHolder, and 0.95 is used when either is missing. getLimit follows the same
        // pattern with a default of 100.
        if ((delegate as ConfigSource?) != null) {
            val current = SettingsHolder.current
            if (current != null) {
                return current.ratio
            }
        }
        return 0.95f
    }

    fun getLimit(): Int {
        if ((delegate as ConfigSource?) != null) {
            val current = SettingsHolder.current
            if (current != null) {
                return current.limit
            }
        }
        return 100
    }

    fun getCurrentUserId(): Long? {
        // Returns null when there is no session, no user, or an id of zero or less, so callers
        // only ever see a positive id.
        val session = (delegate as AuthSessionStore).loadSession()
        if (session != null) {
            val user = session.user
            if (user != null) {
                val id = user.id
                if (id > 0L) {
                    return id
                }
            }
        }
        return null
    }

    override fun onLooperPrepared(handler: LooperHandler) {
        when (type) {
            4 -> {
                (delegate as ActivityState).handler = ViewFinder.handlers.create(handler, null)
            }
            9 -> {
                val scheduler = delegate as ScanScheduler
                scheduler.handler = ViewFinder.handlers.create(handler, LocationCallback(scheduler, handler, 7, false))
                // Wakes a single thread waiting on the scheduler's lock once the handler exists.
                synchronized(scheduler.lock) {
                    (scheduler.lock as Object).notify()
                }
                scheduler.startTime = SystemClock.elapsedRealtime()
                // The read lock keeps the handler check and the scheduling steps consistent with
                // any writer holding the write lock.
                scheduler.rwLock.readLock().lock()
                try {
                    if (scheduler.handler != null) {
                        val sensorService = ViewFinder.services.sensorService()
                        (sensorService as SensorServiceImpl).register(
                            scheduler.listener,
                            scheduler.handler.looperHandler as LooperHandler
                        )
                        // Each task is cancelled before it is scheduled, so repeated preparation
                        // never leaves two copies queued. Tasks 0 and 1 run 10000 ms after the
                        // configured interval, task 5 after 60000 ms and task 3 after 15000 ms.
                        scheduler.handler.cancelTask(0)
                        scheduler.handler.scheduleTask(0, TimeUtils.intervalOf(scheduler.config) + 10000L)
                        scheduler.handler.cancelTask(5)
                        scheduler.handler.scheduleTask(5, 60000L)
                        scheduler.handler.cancelTask(1)
                        scheduler.handler.scheduleTask(1, TimeUtils.intervalOf(scheduler.config) + 10000L)
                        scheduler.handler.cancelTask(3)
                        scheduler.handler.scheduleTask(3, 15000L)
                    }
                } finally {
                    scheduler.rwLock.readLock().unlock()
                }
            }
            14 -> {
                val fpsManager = delegate as FpsSensorManager
                fpsManager.handler = ViewFinder.handlers.create(handler, null)
                // The flag is set only after the handler is assigned, so code that checks it finds
                // a usable handler.
                fpsManager.initialized = true
                EdgeToEdgeHelper.info("FpsSensorFeatureManager", "fps sensor init")
            }
            else -> {
                val collector = delegate as FpsCollector
                collector.handler = ViewFinder.handlers.create(handler, LocationCallback(collector, handler, 13, false))
                // As for the scan scheduler, this wakes a thread waiting on the collector's lock
                // once its handler is set.
                synchronized(collector.lock) {
                    (collector.lock as Object).notify()
                }
                collector.sampler = FpsSampler(collector.context, handler, collector)
                // The timer is another CallbackHost built by the looper-handler constructor around
                // the collector's task.
                collector.timer = CallbackHost(handler, collector.task)
                MonitorRegistry.instance.register(collector.listener, handler)
            }
        }
    }

    override fun prepareStorage(size: Long): Boolean {
        val recordStore = delegate as RecordStore
        var cursor: DbCursor? = null
        try {
            // The current size is the sum of the size column; an empty result or a failure returns
            // false.
            cursor = recordStore.provider.query(recordStore.table, arrayOf("sum(size)"), null, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                val currentSize = cursor.getLong(0)
                val total = size + currentSize
                // Example: writing 200000 bytes with 900000 stored gives 1100000, over the default
                // 1000000, so 100000 bytes are trimmed.
                if (total > recordStore.settings.json.optLong("maxSizeInDB", 1000000L)) {
                    return trimDatabase(currentSize, total - recordStore.settings.json.optLong("maxSizeInDB", 1000000L))
                }
                return true
            }
            // Reached only when the cursor is null or empty; the method then returns false.
            EdgeToEdgeHelper.warn(recordStore.tag, "prepareStorageForDataSize- DB - ERROR")
        } catch (e: Exception) {
            EdgeToEdgeHelper.exception(recordStore.tag, e)
            return false
        } finally {
            IoUtils.closeQuietly(cursor)
        }
        return false
    }

    override fun onRemoved(position: Int, count: Int) {
        (delegate as DiffHost).adapter.notifyRemoved(position, count)
    }

    override fun getStorePeriod(): Long {
        // Defaults to 120000 when the settings JSON has no storePeriod.
        return (delegate as RecordStore).settings.json.optLong("storePeriod", 120000L)
    }

    override fun perform(view: View): Boolean {
        val viewPager = view as ViewPager2
        val accessibility = delegate as PageAccessibility
        // The next page is taken from the view passed in but applied to the pager held by
        // PageAccessibility, with smooth scrolling. It returns true even when user input is
        // disabled and nothing moves.
        val item = viewPager.currentItem + 1
        val target = accessibility.pager as ViewPager2
        if (target.isUserInputEnabled) {
            target.setCurrentItem(item, true)
        }
        return true
    }

    override fun onMoved(fromPosition: Int, toPosition: Int) {
        (delegate as DiffHost).adapter.notifyMoved(fromPosition, toPosition)
    }

    override fun isActive(): Boolean {
        val config = delegate as ConfigSource?
        if (config != null) {
            return config.isActive()
        }
        return false
    }

    override fun transcode(resource: ImageResource?, options: DecodeOptions?): ImageResource? {
        val resources = delegate as Resources
        // A null resource gives null; otherwise the image is wrapped in a DrawableResource bound
        // to the delegate's Resources.
        if (resource == null) {
            return null
        }
        return DrawableResource(resources, resource)
    }

    override fun onChanged(position: Int, count: Int) {
        (delegate as DiffHost).adapter.notifyChanged(position, count)
    }

    override fun onEvent(obj: Any?, what: Int, arg1: Int, arg2: Int) {
        when (type) {
            5 -> {
                when (what) {
                    // For type 5, what selects the action: 0 start, 1 stop, 2 add a request, 3
                    // remove one, 4 full shutdown.
                    0 -> (delegate as GnssAlgoManager).start()
                    1 -> (delegate as GnssAlgoManager).stop()
                    2 -> {
                        if (obj != null) {
                            val algoRequest = obj as AlgoRequest
                            val manager = delegate as GnssAlgoManager
                            manager.start()
                            // Requests are keyed by arg1, so a second request of the same type
                            // replaces the first.
                            manager.requests.put(arg1, algoRequest)
                            if (arg1 == 3) {
                                val gnssProvider = ViewFinder.services.gnssProvider()
                                (gnssProvider as GnssProviderImpl).register(manager.gnssListener, manager.handler)
                            }
                            EdgeToEdgeHelper.info("gnssalgo", "request gnss algo type is : " + arg1)
                            if (arg1 == 1) {
                                val taskHandler = manager.taskHandler
                                if (taskHandler != null) {
                                    manager.retryCount = 0
                                    manager.polling = true
                                    taskHandler.removeCallbacks(manager.pollTask)
                                    // Polling restarts from a retry count of zero and runs first
                                    // after 1000 ms in fast mode or 5000 ms otherwise; removing
                                    // the pending task first avoids a duplicate.
                                    taskHandler.postDelayed(manager.pollTask, if (manager.fastMode) 1000L else 5000L)
                                }
                            }
                            // A type-2 request starts the default algorithm only when no type-0
                            // request is stored.
                            if (!manager.requests.containsKey(0) && arg1 == 2) {
                                manager.startDefault()
                            }
                        }
                    }
                    3 -> (delegate as GnssAlgoManager).removeRequest(arg1)
                    4 -> {
                        // shut down every algorithm and release its resources
                        val manager = delegate as GnssAlgoManager
                        // Teardown order: stop, unregister the GNSS listener, destroy native
                        // state, deactivate the session, quit the worker thread, then release the
                        // handler.
                        manager.stop()
                        val gnssProvider = ViewFinder.services.gnssProvider()
                        (gnssProvider as GnssProviderImpl).unregister(manager.gnssListener)
                        try {
                            // Catching Throwable also covers native linkage errors, so the
                            // remaining teardown steps still run.
                            NativeCore.destroy3DMA()
                        } catch (e: Throwable) {
                            EdgeToEdgeHelper.exception("a", e)
                        }
                        val session = manager.session
                        if (session != null && session.active) {
                            EventCenter.getInstance().unregister(session.listener as AlgoListener)
                            session.count = 0
                            session.active = false
                        }
                        val runner = manager.runner
                        if (runner != null) {
                            try {
                                if ((runner.thread as WorkerThread?) != null) {
                                    val taskHandler = runner.handler as TaskHandler?
                                    if (taskHandler != null) {
                                        taskHandler.removeAll()
                                        (runner.thread as WorkerThread).quit()
                                    }
                                }
                            } catch (e: Exception) {
                                EdgeToEdgeHelper.exception("gnssalgo", e)
                            }
                        }
                        val looperHandler = manager.handler
                        if (looperHandler != null) {
                            looperHandler.release()
                        }
                    }
                }
            }
            22 -> {
                val locationFilter = delegate as LocationFilter
                val location: AmapLocation
                // what 1 reports at once; what 2 is a delayed report, which clears delayPending
                // first; any other what, or a null obj, is ignored.
                if (what == 1 && obj != null) {
                    location = obj as AmapLocation
                } else {
                    if (what != 2 || obj == null) {
                        return
                    }
                    locationFilter.delayPending = false
                    EdgeToEdgeHelper.info("prilocfilter", "delay loc report")
                    location = obj as AmapLocation
                }
                locationFilter.report(location)
            }
            27 -> {
                try {
                    val locationEngine = delegate as LocationEngine
                    // 1 starts with obj as the request, 2 and 3 restart, and 4 resets the engine's
                    // callback; any exception, including a bad cast, is logged rather than thrown.
                    when (what) {
                        1 -> locationEngine.start(obj as request.SollatixValidator?)
                        2, 3 -> locationEngine.restart()
                        4 -> (locationEngine.callback as CallbackHost).reset()
                    }
                } catch (e: Exception) {
                    // errors while forwarding are logged
                    EdgeToEdgeHelper.exception("CallbackHost", e)
                }
            }
            else -> {
                // For the default type, what 1 delivers a new location and what 2 can raise the
                // guarder level to 101.
                if (what == 1 && obj != null) {
                    val location = obj as AmapLocation
                    val fenceManager = (delegate as LocationHub).fenceManager
                    if (fenceManager != null) {
                        // Holding the fence manager's monitor keeps the enabled check, the update
                        // and the reload together against other threads.
                        synchronized(fenceManager) {
                            if (fenceManager.enabled) {
                                fenceManager.update(location, false)
                                // A reload is forced only after at least one earlier load and when
                                // more than 600000 ms have passed since it.
                                if (fenceManager.lastLoadTime > 0L) {
                                    if (System.currentTimeMillis() - fenceManager.lastLoadTime > 600000L) {
                                        EdgeToEdgeHelper.info("SpecificFenceManager", "force load fence")
                                        fenceManager.loader.load()
                                    }
                                }
                            }
                        }
                    }
                    val gnssBridge = (delegate as LocationHub).gnssBridge
                    // GNSS fixes are stamped with the current time and handed to the reporter's
                    // handler, when one exists.
                    if (location is GnssLocation) {
                        val manager = gnssBridge.algoManager
                        manager.lastLocation = location
                        location.d = System.currentTimeMillis()
                        val reporter = manager.reporter
                        if (reporter != null) {
                            val taskHandler = reporter.handler
                            if (taskHandler != null) {
                                taskHandler.post(androidx.fragment.app.d_2(reporter, location, 11))
                            }
                        }
                    }
                    val networkLocator = (delegate as LocationHub).networkLocator
                    // The network locator is refreshed for every fix whose source string is not
                    // "amapnl", while it is active.
                    if ("amapnl" != location.r && networkLocator.active) {
                        networkLocator.refresh()
                    }
                    val guarder = LocationGuarder.getInstance()
                    if (guarder.enabled) {
                        val now = System.currentTimeMillis()
                        // A level of 101, set by what 2, is protected for 2500 ms. Example: set at
                        // t=0, a fix at t=1000 leaves it, while a fix at t=3000 replaces it.
                        if (guarder.level != 101 || now - guarder.updateTime > 2500L) {
                            // rate the fix by its source and accuracy
                            val accuracyLevel: Int
                            if ("gps" == location.a) {
                                val accuracy = location.k
                                // Example: a "gps" fix with accuracy 30 gets 202, and a "network"
                                // fix with accuracy 120 gets 401; unknown sources get 0.
                                accuracyLevel = if (accuracy < 10.0f) 201 else if (accuracy < 50.0f) 202 else if (accuracy < 500.0f) 203 else 204
                            } else if ("indoor" == location.a) {
                                accuracyLevel = 300
                            } else if ("network" == location.a) {
                                val accuracy = location.k
                                accuracyLevel = if (accuracy < 50.0f) 400 else if (accuracy < 500.0f) 401 else 402
                            } else {
                                accuracyLevel = 0
                            }
                            guarder.level = accuracyLevel
                            guarder.updateTime = now
                        }
                        // Every fix goes to the tracker while the guarder is enabled, even when
                        // the level was left unchanged.
                        guarder.tracker.track(location)
                    }
                } else if (what == 2 && obj != null) {
                    val location = obj as AmapLocation
                    val guarder = LocationGuarder.getInstance()
                    if (guarder.enabled) {
                        val locationType = location.b
                        // Only location types 14 and 15 set level 101 and restart its 2500 ms
                        // hold.
                        if (locationType == 14 || locationType == 15) {
                            guarder.level = 101
                            guarder.updateTime = System.currentTimeMillis()
                        }
                    }
                }
            }
        }
    }

    override fun cancelAuth() {
        AuthTask.a(delegate as AuthTask)
    }
}
