/*
 * Routes many unrelated callback interfaces through one holder that keeps only a `type` code and
 * an untyped `delegate`, fixed by whichever constructor built it. Each method casts `delegate` to
 * the class it expects and forwards to it or works on it; a mismatched cast throws
 * ClassCastException, so the constructor and type decide which methods can be called. onGnssState,
 * onLooperPrepared, onEvent and onFinished branch on `type`. Other members depend only on the
 * delegate's class: a LinkedHashMap for the JSON pair form, a NewCountTunnel for count storage, an
 * InputStream for byte reads, or a ByteBuffer for digest keys.
 */
package app.dispatch

import android.content.ClipDescription
import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.EditText

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.viewpager2.widget.ViewPager2

import accessibility.ViewCommand
import agnss.AgnssProvider
import algo.GnssAlgoConfig
import algo.SoftFilter
import app.settings.BlacklistMirrorStore
import buffers.RingBuffer
import caching.KeyUpdater
import cloud.CloudConfigs
import codec.Codec
import collection.CollectConfig
import collection.CollectionManager
import collection.UploadConfig
import common.TypedTriple
import completion.CompletionListener
import core.Env
import correction.CorrectionCallback
import correction.CorrectionManager
import correction.CorrectionTask
import cursor.DbCursor
import diagnostics.ResultCallback
import eventbus.EventRelay
import events.EventSink
import events.LooperCallback
import filtering.LocationFilter
import gif.HeaderParser
import gnss.GnssAlgoManager
import gnss.GnssTracker
import gnss.Map3dEngine
import gnss.SoftGnss
import handlers.MessageCallback
import inputcontent.PlatformContentInfo
import loading.LoadingCallback
import logging.Logger
import looper.AmapLooper
import account.storage.KeystoreAesCipher
import netloc.NetworkLocationContext
import paging.PagerHelper
import phone.PhoneStateProvider
import refresh.RefreshTrigger
import runtime.RuntimeConfig
import scheduling.TaskScheduler
import schema.CountColumns
import screen.ScreenPresenter
import stats.Stats
import storage.RowValues
import storage.StorageException
import storage.StoragePolicy
import support.ByteReader
import support.EditTextHelper
import support.EndOfStreamException
import sync.SyncScheduler
import tracking.SignalSnapshot
import tracking.TrackRecorder
import tunnel.NewCountTunnel
import com.bumptech.glide.CommonUtils
import viewcompat.ApplyInsetsListener
import viewcompat.InsetsCompat

import com.alipay.sdk.app.PayTask
import com.amap.location.support.bean.location.AmapLocation
import com.obdavio.qinghuan.network.RealtimeCall

import java.io.IOException
import java.io.InputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.Objects
import java.util.concurrent.locks.ReentrantReadWriteLock

import org.json.JSONArray
import org.json.JSONObject

import app.call2.CallAction
import realtime.CallFailure
import app.call2.EndReason
import realtime.RealtimeCallListener
import app.wrapper.LibraryFields

class DispatchHolder : SupportSQLiteQuery, RefreshTrigger, EventSink, ByteReader, KeyUpdater, LooperCallback,
        StoragePolicy, CompletionListener, ViewCommand, ResultCallback, ApplyInsetsListener, RealtimeCallListener,
        LoadingCallback {

    /**
     * Branch selector read by onGnssState, onLooperPrepared, onEvent and onFinished; set once by
     * the constructor.
     */
    @JvmField
    val type: Int
    /**
     * Target of every cast in this class; the (type, flag) constructor leaves it null, and it can
     * be reassigned because it is a public var.
     */
    @JvmField
    var delegate: Any? = null

    constructor(type: Int, flag: Boolean) {
        this.type = type
    }

    /**
     * The realtime call callbacks all cast to a nullable RealtimeCallListener and pass the
     * arguments through unchanged, so a null delegate makes them no-ops.
     */
    override fun onConnecting() {
        val listener = delegate as RealtimeCallListener?
        listener?.onConnecting()
    }

    override fun onWarning(message: String) {
        val listener = delegate as RealtimeCallListener?
        listener?.onWarning(message)
    }

    /**
     * Writes the map as an array of two-element arrays in insertion order, e.g. {a=1, b=2} becomes
     * [["a","1"],["b","2"]]. The String constructor reads that form back. Any failure is passed to
     * Env.report and yields "[]".
     */
    fun toJsonStr(): String {
        try {
            val json =  JSONArray()
            for(i in (delegate as LinkedHashMap<String, String>).entries) {
                json.put(JSONArray().put(i.key).put(i.value))
            }

            return json.toString()
        } catch(err: Throwable) {
            Env.report(err)
        }

        return JSONArray().toString()
    }

    fun onGnssState(state: Int, location: AmapLocation?) {
        // Type 4 treats state as a GnssTracker command; every other type treats the delegate as an
        // AgnssProvider and ignores state.
        when (type) {
            4 -> {
                when (state) {
                    // resumeTime is stamped only on a suspended-to-active change, so repeated
                    // state 1 calls do not move it.
                    1 -> {
                        val tracker = delegate as GnssTracker
                        if (tracker.suspended) {
                            tracker.resumeTime = System.currentTimeMillis()
                        }
                        (delegate as GnssTracker).suspended = false
                    }
                    2 -> (delegate as GnssTracker).suspended = true
                    // State 3 marks the status ended before stopping; state 4 stops without
                    // setting that mark, and other states do nothing.
                    3 -> {
                        val tracker = delegate as GnssTracker
                        tracker.status.ended = true
                        tracker.stop()
                    }
                    4 -> (delegate as GnssTracker).stop()
                }
            }
            else -> {
                val provider = delegate as AgnssProvider
                // A null location is dropped; otherwise the listener sees it before lastLocation
                // is replaced.
                if (location != null) {
                    val listener = provider.locationListener
                    listener?.onLocationChanged(location)
                    provider.lastLocation = location
                    Logger.info("gnssloc", "agnss soft:" + CommonUtils.describe(location))
                }
            }
        }
    }

    fun onLocationUpdate(location: AmapLocation?, snapshot: SignalSnapshot?) {
        // The configs triple's second item gates collection and its third gates upload; the upload
        // path runs only when collection did not take this location.
        val manager = delegate as CollectionManager
        val configs = manager.configs
        try {
            val collected: Boolean
            if ((configs.second as CollectConfig).enabled) {
                if (CollectConfig.recordLocations) {
                    manager.record(location)
                }
                // Only locations that pass the validity filter are collected.
                collected = if (!LocationFilter.enabled || location != null
                        && (!(location.k > 30.0f) || location.i != 0.0f || location.h != 0.0 || location.j != 0.0f)
                        && !(Math.abs(location.f) < 1e-07) && !(Math.abs(location.g) < 1e-07) && location.k != 0.0f) {
                    // The filter passes when LocationFilter is disabled. Otherwise the location
                    // must be non-null, f and g must each be at least 1e-7 in magnitude, and k
                    // must be nonzero. A k above 30 also needs a nonzero i, h or j; e.g. k = 45
                    // with i, h and j all zero gives false without calling collect.
                    manager.collect(snapshot)
                } else {
                    false
                }
            } else {
                collected = false
            }
            val uploadConfig = configs.third as UploadConfig
            if (uploadConfig.enabled && !collected) {
                // The recorder is built on the first upload-path call and reused afterwards, with
                // a 32767 limit, a 500-slot RingBuffer and a starting lastLocation of ("gps", 0,
                // -999).
                if (manager.recorder == null) {
                    val recorder = TrackRecorder()
                    recorder.points = ArrayList()
                    recorder.limit = 32767
                    recorder.count = 0
                    recorder.lastLocation = AmapLocation("gps", 0, -999)
                    recorder.config = uploadConfig
                    recorder.buffer = RingBuffer(500)
                    manager.recorder = recorder
                }
                // A null record means nothing is due; otherwise its data is packed, then encoded
                // with the app context, and submitted only if an uploader exists.
                val record = manager.recorder.process(location)
                if (record != null && manager.uploader != null) {
                    record.data = Codec.encode(RuntimeConfig.appContext(), CommonUtils.pack(record.data))
                    manager.uploader.submit(record)
                }
            }
        } catch (e: Throwable) {
            // Any Throwable from collection or upload is logged here and not rethrown.
            Logger.error("CollectionManager", e)
        }
    }

    /**
     * Non-positive IDs are never cleared. For a positive ID it clears the owner's mirror, the
     * legacy list and the mirror key, and is true only when all three are gone.
     */
    fun isBlocked(ownerId: Long): Boolean {
        val store = delegate as BlacklistMirrorStore
        synchronized(BlacklistMirrorStore.lock) {
            var blocked = false
            if (ownerId > 0L) {
                val id = ownerId.toString()
                val ownerHash = com.bumptech.glide.c_2.s(ownerId)
                // The && chain short-circuits, so a false from clearMirror skips the synced-list
                // clear and the key deletion; all three run while BlacklistMirrorStore.lock is
                // held.
                if (store.clearMirror(ownerHash) && store.clearSynced(id)
                        && KeystoreAesCipher.deleteKey("blacklist_mirror", ownerHash)) {
                    blocked = true
                }
            }
            return blocked
        }
    }

    @Synchronized
    fun releaseParser(parser: HeaderParser) {
        // References are dropped before the parser returns to the ArrayDeque pool; @Synchronized
        // serializes pool access through this holder.
        parser.rawData = null
        parser.header = null
        (delegate as ArrayDeque<HeaderParser>).offer(parser)
    }

    /**
     * Sizes are estimated at 24 bytes per row. Example: a 500000 limit, 20000 rows (480000) and d
     * = 1000 (24000) give 504000, which is 4000 over. If 100 expired rows are deleted, 4000 - 2400
     * = 1600 is left, and 1600 / 24 is 66 remainder 16, so 67 rows must go.
     */
    override fun ensureCapacity(d: Long): Boolean {
        // Each stored row is counted as 24 bytes.
        val msgSize = d * 24
        val rowCount: Long
        try {
            val provider = (delegate as NewCountTunnel).dbProvider
            val table = (delegate as NewCountTunnel).tableName
            // A StorageException while counting triggers provider.recover() and treats the table
            // as empty; any other exception returns false.
            rowCount = try {
                provider.database.count(table)
            } catch (e: StorageException) {
                Logger.warn("DBProvider", e.message, e)
                provider.recover()
                0L
            }
        } catch (e: Exception) {
            Logger.error("NewCountTunnel", e)
            return false
        }
        val tableSize = rowCount * 24

        val totalSize = tableSize + msgSize
        val limitSize = ((delegate as NewCountTunnel).config.json as JSONObject).optLong("maxSizeInDB", 500000L)

        if (totalSize > limitSize) {
            var descrepency = totalSize - limitSize

            val limitTime = System.currentTimeMillis()
            // Expired rows go first: those with time older than now minus validityTimeInDB, which
            // defaults to 864000000 ms.
            val decreaseVolume = (delegate as NewCountTunnel).dbProvider.delete((delegate as NewCountTunnel).tableName, "time < ?",
                    arrayOf((limitTime - ((delegate as NewCountTunnel).config.json as JSONObject).optLong("validityTimeInDB", 864000000L)).toString()))
            if (decreaseVolume > 0) {
                descrepency -= (decreaseVolume * 24).toLong()
            }

            // Ceiling division, so a partial 24-byte row still counts as one whole row.
            val needDeleteCount = descrepency / 24 + if (descrepency % 24 > 0) 1 else 0

            // When expired-row deletion already covered the excess, needDeleteCount is zero or
            // negative, and the method falls through to return true.
            if (needDeleteCount > 0) {
                val cursor = try {
                    (delegate as NewCountTunnel).dbProvider.query((delegate as NewCountTunnel).tableName, arrayOf("ID"), null, null, null,
                            (needDeleteCount - 1).toString() + ", 1")
                } catch (e: Exception) {
                    Logger.error("NewCountTunnel", e)
                    return false
                }

                try {
                    // Returns false when no row sits at that offset or when the ID delete removes
                    // nothing.
                    if (cursor == null || !cursor.moveToFirst()) {
                        return false
                    }
                    val deleteTo = cursor.getLong(0)
                    return (delegate as NewCountTunnel).dbProvider.delete((delegate as NewCountTunnel).tableName, "ID <= ?",
                            arrayOf(deleteTo.toString())) > 0
                } catch (e: Exception) {
                    Logger.error("NewCountTunnel", e)
                    return false
                } finally {
                    // Runs on every exit path, including the returns inside the try.
                    CommonUtils.closeQuietly(cursor)
                }
            }
        }
        return true
    }

    override fun onConnected() {
        val listener = delegate as RealtimeCallListener?
        listener?.onConnected()
    }

    override fun getBufferSize(): Long {
        // Both settings fall back to their defaults, 100 and 60000, when the key is absent from
        // the tunnel's config JSON.
        return ((delegate as NewCountTunnel).config.json as JSONObject).optLong("bufferSize", 100L)
    }

    override fun getStorePeriod(): Long {
        return ((delegate as NewCountTunnel).config.json as JSONObject).optLong("storePeriod", 60000L)
    }

    /**
     * Both this and onRetryRequested only ask the SyncScheduler for a sync.
     */
    override fun onRefreshRequested() {
        (delegate as SyncScheduler).requestSync()
    }

    /**
     * The target index comes from the passed view's current item, but the move is made on the
     * helper's pager, animated and skipped when user input is disabled; returns true either way.
     */
    override fun perform(view: View): Boolean {
        val pager = view as ViewPager2
        val helper = delegate as PagerHelper
        val previous = pager.currentItem - 1
        val target = helper.pager as ViewPager2
        if (target.isUserInputEnabled) {
            target.setCurrentItem(previous, true)
        }
        return true
    }

    override fun onFailure(failure: CallFailure) {
        val listener = delegate as RealtimeCallListener?
        listener?.onFailure(failure)
    }

    override fun onCallStarted(call: RealtimeCall) {
        val listener = delegate as RealtimeCallListener?
        listener?.onCallStarted(call)
    }

    override fun onReconnecting() {
        val listener = delegate as RealtimeCallListener?
        listener?.onReconnecting()
    }

    override fun onComplete() {
        // A null progress view is skipped.
        val progress = (delegate as ScreenPresenter).progress
        progress?.hide()
    }

    override fun onRetryRequested() {
        (delegate as SyncScheduler).requestSync()
    }

    override fun onApplyInsets(view: View?, insets: InsetsCompat): InsetsCompat {
        val impl = insets.impl
        val layout = delegate as CoordinatorLayout
        // Work happens only when the insets differ from the stored mLastInsets; both layout fields
        // are accessed by name through LibraryFields.
        if (!Objects.equals(LibraryFields.get<Any?>(layout, "mLastInsets"), insets)) {
            LibraryFields.set(layout, "mLastInsets", insets)
            val hasTopInset = insets.getSystemWindowInsetTop() > 0
            LibraryFields.set(layout, "mDrawStatusBarBackground", hasTopInset)
            // The layout skips its own drawing only when there is no top inset and no background.
            layout.setWillNotDraw(!hasTopInset && layout.background == null)
            if (!impl.isConsumed()) {
                val childCount = layout.childCount
                for (i in 0 until childCount) {
                    val child = layout.getChildAt(i)
                    if (child.fitsSystemWindows && (child.layoutParams as CoordinatorLayout.LayoutParams).behavior != null && impl.isConsumed()) {
                        break
                    }
                }
            }
            // Relayout is requested only on a change; the insets are returned unchanged in every
            // case.
            layout.requestLayout()
        }
        return insets
    }

    @Throws(IOException::class)
    override fun readUInt16(): Int {
        // Big-endian: the left readUInt8 runs first and becomes the high byte, so bytes 0x12, 0x34
        // give 0x1234 = 4660. End of stream throws EndOfStreamException.
        return (readUInt8().toInt() shl 8) or readUInt8().toInt()
    }

    /**
     * Every code is passed to setResultCode.
     */
    override fun onResult(code: Int, data: Any?) {
        if (code == 6 || code == 7 || code == 8) {
            val error = data as Throwable?
        }
        (delegate as ProfileInstallReceiver).setResultCode(code)
    }

    override fun onAction(action: CallAction, call: RealtimeCall) {
        val listener = delegate as RealtimeCallListener?
        listener?.onAction(action, call)
    }

    override fun onMessage(message: String) {
        val listener = delegate as RealtimeCallListener?
        listener?.onMessage(message)
    }

    /**
     * For each pending type, the count is merged into that type's newest row when possible,
     * otherwise a new row is inserted. Example: with the default 600000 ms gap, a row 5 minutes
     * old whose ID is above uploadedMaxId and whose value is 3 becomes 3 + count.
     */
    override fun flush(list: ArrayList<*>) {
        for (key in (delegate as NewCountTunnel).pendingCounts.keys) {
            val count = (delegate as NewCountTunnel).pendingCounts[key] ?: 0

            // Add to the latest row of the same type when it is recent and not uploaded yet.
            var merged = false
            var cursor: DbCursor? = null
            try {
                cursor = (delegate as NewCountTunnel).dbProvider.query((delegate as NewCountTunnel).tableName, CountColumns.ALL,
                        "type = ? ", arrayOf(key.toString()), "time DESC", "0, 1")
                if (cursor != null && cursor.moveToFirst()) {
                    val time = cursor.getLong(cursor.getColumnIndex("time"))
                    val timeNow = System.currentTimeMillis()
                    val gap = timeNow - time

                    // A gap of zero or less, meaning the row is stamped at or after now, is never
                    // merged.
                    if (gap > 0 && gap < ((delegate as NewCountTunnel).config.json as JSONObject).optLong("timeGapOfAutoMerge", 600000L)) {
                        val id = cursor.getLong(cursor.getColumnIndex("ID"))
                        // Rows at or below uploadedMaxId are left untouched.
                        if (id > (delegate as NewCountTunnel).uploadedMaxId) {
                            val oldCount = cursor.getInt(cursor.getColumnIndex("value"))

                            val values = RowValues()
                            values.putLong(id, "ID")
                            values.putInt(oldCount + count, "value")
                            val provider = (delegate as NewCountTunnel).dbProvider
                            val table = (delegate as NewCountTunnel).tableName
                            // A StorageException triggers recover() and counts as zero rows
                            // updated, so the count is inserted as a new row instead.
                            val updated = try {
                                provider.database.update(table, values, "ID = $id", null)
                            } catch (e: StorageException) {
                                Logger.warn("DBProvider", e.message, e)
                                provider.recover()
                                0
                            }
                            merged = updated > 0
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error("NewCountTunnel", e)
                merged = false
            } finally {
                CommonUtils.closeQuietly(cursor)
            }

            if (!merged) {
                val time = System.currentTimeMillis()

                val values = RowValues()
                values.putInt(key, "type")
                values.putLong(time, "time")
                values.putInt(count, "value")

                val provider = (delegate as NewCountTunnel).dbProvider
                val table = (delegate as NewCountTunnel).tableName
                // A StorageException here yields 0, not -1, so only a -1 result from insert stops
                // the loop.
                val inserted = try {
                    provider.database.insert(table, values)
                } catch (e: StorageException) {
                    Logger.warn("DBProvider", e.message, e)
                    provider.recover()
                    0L
                }
                if (inserted == -1L) {
                    break
                }
            }
        }
        (delegate as NewCountTunnel).pendingCounts.clear()
    }

    override fun onDiagnostic() {}

    override fun onReconnected() {
        val listener = delegate as RealtimeCallListener?
        listener?.onReconnected()
    }

    /**
     * Negative totals return 0. When stream.skip makes no progress, a single read decides between
     * end of stream and one more skipped byte. The result is the count actually skipped, e.g. 4
     * when asked for 10 with 4 bytes left.
     */
    @Throws(IOException::class)
    override fun skip(total: Long): Long {
        val stream = delegate as InputStream
        if (total < 0L) {
            return 0L
        }
        var remaining = total
        while (remaining > 0L) {
            var skipped = stream.skip(remaining)
            if (skipped <= 0L) {
                if (stream.read() == -1) {
                    break
                }
                skipped = 1L
            }
            remaining -= skipped
        }
        return total - remaining
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, byteCount: Int): Int {
        var total = 0
        var lastRead = 0
        while (total < byteCount) {
            lastRead = (delegate as InputStream).read(buffer, total, byteCount - total)
            if (lastRead == -1) {
                break
            }
            total += lastRead
        }
        if (total == 0 && lastRead == -1) {
            throw EndOfStreamException()
        }
        return total
    }

    @Throws(IOException::class)
    override fun readUInt8(): Short {
        val read = (delegate as InputStream).read()
        if (read == -1) {
            throw EndOfStreamException()
        }
        return read.toShort()
    }

    override val sql: String
        get() = (delegate as BoundQuery).sql

    override fun onCallUpdated(call: RealtimeCall) {
        val listener = delegate as RealtimeCallListener?
        listener?.onCallUpdated(call)
    }

    override fun onClosed() {
        val listener = delegate as RealtimeCallListener?
        listener?.onClosed()
    }

    /**
     * Type 3 wires a GnssAlgoManager to the looper: its handler, SoftGnss, CorrectionManager,
     * cloud-parsed algorithm settings and an optional Map3dEngine. Any other type gives a
     * CorrectionManager a handler with no callback. In both branches prepared is set last.
     */
    override fun onLooperPrepared(q: AmapLooper) {
        when (type) {
            3 -> {
                if (RuntimeConfig.logLevel == 8) {
                    Logger.debug("gnssalgo", "onAmapLooperPrepared, isRemoteProcess:" + true + ", localCloud:" + CloudConfigs.current.toString())
                }

                val control = delegate as GnssAlgoManager
                control.looper = q
                control.handler = Env.handlers.create(q, MessageCallback(delegate as GnssAlgoManager, 5))
                val manager = delegate as GnssAlgoManager
                manager.softGnss = SoftGnss().also { m ->
                    m.state = 0
                    m.filter = SoftFilter(m)
                    m.looper = q
                }
                manager.correction = CorrectionManager().also { m ->
                    m.prepared = false
                    m.running = false
                    m.listeners = ArrayList()
                    m.lock = ReentrantReadWriteLock()
                    m.readTask = CorrectionTask(m, 0)
                    m.callback = CorrectionCallback(m, 2)
                }
                // A parse failure is swallowed; later parsers and the 3D engine are skipped, but
                // prepared still becomes true.
                try {
                    val cloudConfig = CloudConfigs.current
                    GnssAlgoConfig.parseRtk(cloudConfig.getJson("gnssrtk", JSONObject()))
                    GnssAlgoConfig.parseSoft(cloudConfig.getJson("gnsssoft", JSONObject()))
                    GnssAlgoConfig.parseDrift(cloudConfig.getJson("gnssdrift", JSONObject()))
                    GnssAlgoConfig.parse3dma(cloudConfig.getJson("gnss3dma", JSONObject()))
                    if (RuntimeConfig.logLevel == 8) {
                        Logger.debug("gnssalgo", "GnssAlgoConfig.s3dmaEnable:" + GnssAlgoConfig.s3dmaEnable)
                    }
                    // s3dmaEnable is read after parse3dma has run, so the engine follows the
                    // current cloud setting.
                    if (GnssAlgoConfig.s3dmaEnable) {
                        (delegate as GnssAlgoManager).map3d = Map3dEngine(q)
                    }
                } catch (ignored: Exception) {
                }
                (delegate as GnssAlgoManager).prepared = true
            }
            else -> {
                (delegate as CorrectionManager).handler = Env.handlers.create(q, null)
                (delegate as CorrectionManager).prepared = true
            }
        }
    }

    override fun onEnded(reason: EndReason) {
        val listener = delegate as RealtimeCallListener?
        listener?.onEnded(reason)
    }

    constructor(delegate: Any?, type: Int) {
        this.type = type
        this.delegate = delegate
    }

    /**
     * Rebuilds the map from the [[key, value], ...] form written by toJsonStr. On a failure the
     * error is reported, and the map keeps the pairs added before it.
     */
    constructor(_jsonStr: String?) {
        type = 17

        delegate = LinkedHashMap<String, String>()

        try {
            val json = JSONArray(_jsonStr)
            for (i in 0.until(json.length())) {
                val kv = json.getJSONArray(i)
                (delegate as LinkedHashMap<String, String>).put(kv.getString(0), kv.getString(1))
            }
        } catch(e: Throwable) {
            Env.report(e)
        }
    }

    /** The bound query's argument count: its binding slots less the unused slot 0. */
    override val argCount: Int get() = (delegate as BoundQuery).bindingTypes.size - 1

    /**
     * Slot i maps to SQLite parameter i, which is 1-based, so slot 0 is skipped. Codes 1 to 5 bind
     * long, double, string, blob and null; any other code leaves the parameter unbound. A null
     * string or blob under codes 3 or 4 throws through !!.
     */
    override fun bindTo(statement: SupportSQLiteProgram) {
        val query = delegate as BoundQuery
        val length = query.bindingTypes.size
        for (i in 1 until length) {
            when (query.bindingTypes[i]) {
                1 -> statement.bindLong(i, query.longBindings[i])
                2 -> statement.bindDouble(i, query.doubleBindings[i])
                3 -> statement.bindString(i, query.stringBindings[i]!!)
                4 -> statement.bindBlob(i, query.blobBindings[i]!!)
                5 -> statement.bindNull(i)
            }
        }
    }

    override fun update(keyBytes: ByteArray, value: Any?, digest: MessageDigest) {
        // A null or non-Int value returns before the digest is touched; otherwise the key bytes go
        // in first.
        val number = value as Int? ?: return
        digest.update(keyBytes)
        // The 4-byte buffer is shared, so writes are serialized on it and the position is reset
        // before each putInt. Otherwise a second call would overflow it. The Buffer cast keeps
        // position() on java.nio.Buffer.
        synchronized(delegate as ByteBuffer) {
            ((delegate as ByteBuffer) as Buffer).position(0)
            // ByteBuffer writes big-endian by default, so 1 is fed as 00 00 00 01.
            digest.update((delegate as ByteBuffer).putInt(number).array())
        }
    }

    constructor(context: Context) {
        type = 10

        // The store is given the application context, not the passed one.
        val appContext = context.applicationContext
        appContext.getSharedPreferences("qinghuan_local_settings_v1", Context.MODE_PRIVATE)
        delegate = BlacklistMirrorStore(appContext)
    }

    /**
     * Type 14 gets the empty parser pool used by releaseParser, type 17 an empty map, and any
     * other type the 4-byte buffer used by update.
     */
    constructor(type: Int) {
        this.type = type

        delegate = when (type) {
            14 -> {
                ArrayDeque<Any>(0)
            }
            17 -> {
                LinkedHashMap<Any, Any>()
            }
            else -> {
                ByteBuffer.allocate(4)
            }
        }
    }

    constructor(edit: EditText?) {
        type = 16
        delegate = EditTextHelper(edit)
    }

    constructor(info: Uri?, clipMetadata: ClipDescription?, content: Uri?) {
        type = 2
        // API 25 (N_MR1) and later wrap the three values in PlatformContentInfo; older releases
        // use a TypedTriple tagged 9.
        delegate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            PlatformContentInfo(info, clipMetadata, content)
        } else {
            TypedTriple(info, clipMetadata, content, 9)
        }
    }

    override fun onEvent(data: Any?, what: Int, arg1: Int, arg2: Int) {
        // Type 8 relays the event, type 19 drives a network location request, and any other type
        // reports phone state.
        when (type) {
            8 -> (delegate as EventRelay).onEvent(data, what, arg1, arg2)
            19 -> {
                val locationContext = delegate as NetworkLocationContext
                // Only what == 1 is handled. Request params, options, the "npi" counter and
                // forceRequest (arg2 == 1) are updated before the busy check, so they change even
                // when a request is already running.
                if (what == 1) {
                    val engine = locationContext.engine
                    engine?.setRequestParams(locationContext.requestParams)
                    locationContext.updateOptions(locationContext.requestOptions, arg1 == 0)
                    Stats.counter.increment("npi")
                    locationContext.forceRequest = arg2 == 1
                    if (!locationContext.requesting) {
                        locationContext.requesting = true
                        // arg1 == 1 starts a scan if one is enabled and idle, then sends; arg1 ==
                        // 0 finishes the request without sending.
                        if (arg1 == 1) {
                            if (!locationContext.isScanning() && locationContext.scanEnabled) {
                                locationContext.startScan()
                            }
                            locationContext.sendRequest()
                        } else if (arg1 == 0) {
                            locationContext.finishRequest(false)
                        }
                    } else {
                        Logger.info("nlcontext", "req failed as on request")
                    }
                }
            }
            else -> {
                val provider = delegate as PhoneStateProvider
                Logger.info("systemphnprd", "phone state changed:$what")
                // Each phone state maps to its own flag bit.
                val flag = when (what) {
                    1 -> 1L
                    2 -> 2L
                    3 -> 4L
                    4 -> 8L
                    5 -> 16L
                    6 -> 32L
                    // Values 1 to 6 double each step, 7 jumps to 128 and 8 to 256; any other value
                    // returns without reporting.
                    7 -> 128L
                    8 -> 256L
                    else -> return
                }
                val reporter = provider.reporter
                // data is forwarded only when it is a JSONObject, otherwise null.
                reporter.report(flag, if (data is JSONObject) data else null)
            }
        }
    }

    override fun onFinished() {
        // Type 11 pauses the scheduler's engine and resets it to mode 2 under the read lock. This
        // is skipped when the scheduler is destroyed or has no engine. Other types dismiss the
        // PayTask loading view.
        when (type) {
            11 -> {
                val scheduler = delegate as TaskScheduler
                val lock = scheduler.lock
                if (!scheduler.destroyed) {
                    lock.readLock().lock()
                    try {
                        val engine = scheduler.engine
                        if (engine != null) {
                            engine.pause(2)
                            engine.resetMode(2)
                        }
                    } finally {
                        // Released in finally, so an exception from the engine cannot leave the
                        // read lock held.
                        lock.readLock().unlock()
                    }
                }
            }
            else -> (delegate as PayTask).dismissLoading()
        }
    }
}
