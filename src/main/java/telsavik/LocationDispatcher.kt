/*
 * Bundles many unrelated roles into one class: the integer kind chosen by the constructor decides
 * what the three untyped slots hold, and each method casts those slots to the types its own kind
 * stored, so calling a method meant for another kind throws ClassCastException. The largest role
 * (kind 15) drives network location. onEvent receives locate triggers and online outcomes, tries
 * the location cache, the offline engine and a fallback matcher before or alongside requestOnline,
 * and keeps the manager's last results, pending request and timeout task consistent. Other kinds
 * build multipart bodies, wrap styled attributes, size QR segments and pick a version, pool
 * objects, read image headers, measure layout widgets and count daily upload bytes. Synchronized
 * methods lock on the instance itself, so the offline and upload-size helpers are serialized per
 * object.
 */
package telsavik

import android.content.ClipDescription
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.j0_2
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.s0_2
import androidx.lifecycle.ViewModelStore
import app.network.client.BooleanCallback
import okhttp3.MediaType
import app.network.client.MultipartBody
import okhttp3.RequestBody
import app.network.client.TextBodyFactory
import androidx.lifecycle.viewmodel.CreationExtras
import app.viewmodel.EmptyCreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.appcompat.content.res.AppCompatResources as AppResources
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool
import callbacks.LocationEventListener
import cellinfo.CellInfo
import cloud.CloudState
import codec.BufferWriter
import com.bumptech.glide.load.ImageHeaderParser
import com.bumptech.glide.load.data.i_2
import com.obdavio.qinghuan.network.ApiRequestHandle
import okhttp3.MultipartBody.Part as FormParts
import common.LocConfig
import common.LocLog
import common.StatsReporter
import constraints.Widget
import constraints.WidgetContainer
import device.GpsState
import device.NetworkState
import device.ScreenState
import device.SimState
import download.DownloadClient
import download.OfflineDownloader
import okio.ByteString
import encodingutil.ByteStringFactory
import factorypools.Factory
import factorypools.Poolable
import factorypools.Resetter
import com.bumptech.glide.util.ExceptionPassthroughInputStream as PassthroughStream
import com.bumptech.glide.util.Preconditions
import gnss.CallbackRegistry
import helpers.CacheMatch
import helpers.Task
import holders.Ref
import hosts.HostSelector
import httputil.HttpUtil
import inputcontent.InputContentInfoImpl
import kvstore.KvStore
import layoutmeasure.Measurer
import loccache.CacheKey
import loccache.Fingerprints
import loccache.LocationCache
import loccache.TaskRunner
import matching.MatchEngine
import measuring.Measure
import netloc.NetworkLocationManager
import netloc.RequestTracker
import netmonitor.NetworkMonitor
import netresult.NetLocation
import offlineengine.DownloadCall
import offlineengine.OfflineEngine
import onlinerequest.DefaultSender
import onlinerequest.LocalSender
import onlinerequest.OnlineRequest
import onlinerequest.OnlineResponse
import params.UrlParams
import payloads.Payload
import phone.PhoneStatus
import pipeline.PayloadSource
import pipeline.PipelineFlags
import pipeline.PipelineState
import platform.Platform
import pooling.Pool
import pooling.SimplePool
import prefs.Prefs
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.decoder.Mode
import com.google.zxing.qrcode.decoder.Version
import qrencoder.Edge
import qrencoder.Encoder
import qrencoder.ResultNode
import qrminimal.MinimalEncoder
import reporting.ReportTarget
import res.ResourcesHelper
import buffers.RingBuffer
import scanning.ScanSnapshot
import scheduling.Scheduler
import sdk.SdkConfig
import senders.RequestSender
import support.BufferedStream
import support.DualRef
import support.ImageReader
import toggles.Toggle
import trace.Tracer
import util.CloudConfig
import util.Counter
import util.Texts
import widgets.DrawableManager
import androidx.core.content.res.ResourcesCompat.FontCallback
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.HashSet
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantReadWriteLock
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements five unrelated interfaces at once; only the overrides that match the instance's kind
 * find the slot types they cast to, and the rest throw ClassCastException when called.
 */
class LocationDispatcher : InputContentInfoImpl, ImageReader, ApiRequestHandle, LocationEventListener, Pool {
    // What primary, secondary and tertiary hold depends on kind.
    @JvmField var kind = 0
    /**
     * The slots are public, mutable and nullable, and nothing checks them on assignment, so a
     * wrong type is only caught where a method casts it.
     */
    @JvmField var primary: Any? = null
    @JvmField var secondary: Any? = null
    @JvmField var tertiary: Any? = null

    /**
     * Leaves all three slots null; getInstance builds its singleton through this constructor with
     * kind 0.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Generic form for kinds whose slot contents are supplied directly by the caller, for example
     * the URI and description slots read by getContentUri, getDescription and getLinkUri.
     */
    constructor(primary: Any?, secondary: Any?, tertiary: Any?, kind: Int) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
        this.tertiary = tertiary
    }

    /**
     * Kind 15 location dispatcher. The tracker in primary is cleared or reset when online results
     * arrive or fail. The tracker in secondary records request times for the 40-per-minute check
     * in requestOnline. The manager in tertiary is read by onEvent, requestCache, requestOnline,
     * checkOfflineResult and onOnlineFailed.
     */
    constructor(manager: NetworkLocationManager) {
        kind = 15
        tertiary = manager
        primary = RequestTracker(manager, 0)
        secondary = RequestTracker(manager, 1)
    }

    /**
     * Kind 3 connection configuration; toString prints the url and headers, while the body sits in
     * secondary.
     */
    constructor(url: String?, headers: Map<*, *>?, body: ByteArray?) {
        kind = 3
        primary = url
        secondary = body
        tertiary = headers
    }

    /**
     * Kind 18 keeps the title, content and scroll views in the three slots.
     */
    constructor(layout: FrameLayout, title: TextView, content: TextView, scroll: ScrollView) {
        kind = 18
        primary = title
        secondary = content
        tertiary = scroll
    }

    /** Kind 18 (password reset screen): the back button in primary. */
    val backButton: TextView get() = primary as TextView

    /** Kind 18: the contact-support button in secondary. */
    val contactSupportButton: TextView get() = secondary as TextView

    /** Kind 18: the scroll view in tertiary. */
    val resetScroll: ScrollView get() = tertiary as ScrollView

    /**
     * Kind 2 view-model provider: get looks instances up in the store's map, creates missing ones
     * with the factory, and passes the extras in tertiary, with the key added, to the factory.
     */
    constructor(store: ViewModelStore, factory: s0_2, extras: CreationExtras) {
        kind = 2
        primary = store
        secondary = factory
        tertiary = extras
    }

    /**
     * Same provider with EmptyCreationExtras.INSTANCE as the base extras, so the only extra get
     * adds is the key.
     */
    constructor(store: ViewModelStore, factory: s0_2) : this(store, factory, EmptyCreationExtras.INSTANCE)

    /**
     * Kind 8 attribute wrapper used by getColorStateList, getDrawable, getDrawableIfKnown, getFont
     * and recycle. tertiary starts null and getFont fills it with a reusable TypedValue.
     */
    constructor(context: Context, attrs: TypedArray) {
        kind = 8
        primary = context
        secondary = attrs
    }

    /**
     * Kind 5 keeps the context and system location manager, plus a fresh CallbackRegistry in
     * tertiary.
     */
    constructor(context: Context, locationManager: LocationManager) {
        kind = 5
        tertiary = CallbackRegistry()
        primary = context
        secondary = locationManager
    }

    /**
     * Kind 14 layout helper. updateHierarchy refills the list in primary, measure reuses the
     * single Measure in secondary for every widget, and solveLinearSystem lays out the container
     * in tertiary.
     */
    constructor(container: WidgetContainer) {
        kind = 14
        primary = ArrayList<Any?>()
        secondary = Measure()
        tertiary = container
    }

    /**
     * Kind 16 object pool. acquire and release go through the SimplePool in tertiary, create new
     * objects with the factory in primary when the pool is empty, and clean objects with the
     * resetter in secondary before they are returned to the pool.
     */
    constructor(pool: SimplePool, factory: Factory, resetter: Resetter) {
        kind = 16
        tertiary = pool
        primary = factory
        secondary = resetter
    }

    /**
     * Kind 10 image reader. Both the parser list and the byte pool are checked before they are
     * stored, and primary wraps the stream with that same pool; the header and decode methods read
     * the buffered stream held in its b field.
     */
    constructor(stream: PassthroughStream, parsers: ArrayList<*>, byteArrayPool: ArrayPool) {
        kind = 10
        Preconditions.checkNotNull(byteArrayPool, "Argument must not be null")
        secondary = byteArrayPool
        Preconditions.checkNotNull(parsers, "Argument must not be null")
        tertiary = parsers
        primary = i_2(stream, byteArrayPool)
    }

    /**
     * Kind 13 builds a fresh set of pipeline objects; every other kind given to this constructor
     * becomes a multipart builder.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            13 -> {
                // The pipeline starts enabled with auto-flush on, not running, at position -1, and
                // with the toggle off.
                val flags = PipelineFlags()
                flags.enabled = true
                flags.autoFlush = true
                primary = flags
                val state = PipelineState()
                state.running = false
                state.position = -1
                secondary = state
                val toggle = Toggle()
                toggle.on = false
                tertiary = toggle
            }
            else -> {
                // Multipart builder: boundary, type and the list of parts.
                val boundary = UUID.randomUUID().toString()
                // A random UUID gives every builder its own boundary string, stored as a UTF-8
                // ByteString because buildMultipartBody passes primary to MultipartBody as a
                // ByteString. secondary starts as MIXED until setType replaces it, and tertiary
                // collects the parts added by addFormField and addFilePart.
                primary = ByteStringFactory.encodeUtf8(boundary)
                secondary = MultipartBody.MIXED
                tertiary = ArrayList<Any?>()
            }
        }
    }

    // Builds the node list from the edge chain and picks the smallest version the data fits in.
    constructor(encoder: MinimalEncoder, version: Version, edge: Edge?) {
        // Kind 11 QR result: primary holds the node list read by getSize and toString, secondary
        // the chosen Version, and tertiary the encoder.
        kind = 11
        tertiary = encoder
        // The edge chain is walked from the last edge back to the first, so each node is inserted
        // at index 0 to leave the list in forward order.
        val nodes = ArrayList<ResultNode?>()
        primary = nodes
        var current = edge
        var length = 0
        var containsEci = false
        val eci = Mode.ECI
        // length keeps adding characterLength until a node is emitted, so consecutive edges of one
        // mode merge into a single node. Example: BYTE edges of 2 then 3 characters with the same
        // charset: the last edge adds 3 and emits nothing because its previous edge has the same
        // mode; the first edge brings length to 5 and emits one node of length 5 because it has no
        // previous edge.
        while (current != null) {
            val charsetIndex = current.charsetEncoderIndex
            length += current.characterLength
            val previous = current.previous
            val mode = current.mode
            // && binds tighter than ||. An ECI is needed when the chain starts with a BYTE edge
            // whose charset index is not 0, or whenever the charset index differs from the
            // previous edge's.
            val needsEci = mode == Mode.BYTE && previous == null && charsetIndex != 0 ||
                previous != null && charsetIndex != previous.charsetEncoderIndex
            if (needsEci) {
                containsEci = true
            }
            // A node is closed at the start of the chain, at a mode change, or where an ECI is
            // needed. It gets the accumulated length, and the count then restarts at 0 for the
            // segment before it.
            if (previous == null || previous.mode != mode || needsEci) {
                nodes.add(0, ResultNode(this, mode, current.fromPosition, charsetIndex, length))
                length = 0
            }
            // The ECI node is inserted at index 0 after its segment node, so in forward order it
            // comes just before that segment. It carries length 0 and the new charset index.
            if (needsEci) {
                nodes.add(0, ResultNode(this, eci, current.fromPosition, current.charsetEncoderIndex, 0))
            }
            current = previous
        }
        // For GS1 data, an ECI node is first placed at the head if any ECI was produced but the
        // list does not already start with one. Then FNC1_FIRST_POSITION goes directly after a
        // leading ECI, or at the very front if there is none.
        val isGs1 = encoder.isGS1
        val ecLevel = encoder.ecLevel as ErrorCorrectionLevel
        if (isGs1) {
            // nodes[0] assumes at least one node, so a GS1 encoder needs a non-null edge; an empty
            // list would throw here.
            val first = nodes[0]
            if (first != null && first.mode != eci && containsEci) {
                nodes.add(0, ResultNode(this, eci, 0, 0, 0))
            }
            val head = nodes[0] as ResultNode
            nodes.add(if (head.mode == eci) 1 else 0, ResultNode(this, Mode.FNC1_FIRST_POSITION, 0, 0, 0))
        }
        // QR versions fall into the groups 1–9, 10–26 and 27–40, and character count widths stay
        // the same within a group. That is why the size is computed once with the given version
        // and the search never leaves its group.
        var versionNumber = version.versionNumber
        val lower: Int
        val upper: Int
        if (versionNumber <= 9) {
            lower = 1
            upper = 9
        } else if (versionNumber <= 26) {
            lower = 10
            upper = 26
        } else {
            lower = 27
            upper = 40
        }
        // The total bit size is computed once from the given version and reused for every
        // candidate in the same group.
        val size = getSize(version)
        // First climb until the data fits, stopping at the top of the group. Example: start at 5,
        // the data first fits at 7, so this loop ends on 7. If it never fits, it stops at upper.
        while (versionNumber < upper && !Encoder.willFit(size, Version.getVersionForNumber(versionNumber), ecLevel)) {
            versionNumber++
        }
        // Then step down while the next smaller version still fits, which gives the smallest
        // fitting version in the group. Example: start at 5 when the data already fits at 3: the
        // first loop does nothing, and this one moves 5→4→3 and stops because 2 does not fit.
        while (versionNumber > lower && Encoder.willFit(size, Version.getVersionForNumber(versionNumber - 1), ecLevel)) {
            versionNumber--
        }
        // If no version in the group fits, secondary ends up as the group's upper version.
        secondary = Version.getVersionForNumber(versionNumber)
    }

    companion object {
        /**
         * Volatile so that the double-checked lock in getInstance publishes the instance fully
         * built to other threads.
         */
        @JvmField @Volatile var instance: LocationDispatcher? = null
        @JvmField var shared: LocationDispatcher? = null

        @JvmStatic
        fun recordTypeName(type: Int): String {
            return when (type) {
                1 -> "count"
                2 -> "event"
                3 -> "key_log"
                4 -> "log"
                5 -> "data_block"
                else -> ""
            }
        }

        @JvmStatic
        fun obtainStyledAttributes(context: Context, set: AttributeSet?, attrs: IntArray, defStyleAttr: Int): LocationDispatcher {
            return LocationDispatcher(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0))
        }

        @JvmStatic
        fun describeScan(scan: ScanSnapshot?): String {
            if (scan != null) {
                return "[" + (scan.mainCell != null) + "," + scan.cells.size + "," + (scan.connectedWifi != null) + "," + scan.wifis.size + "]"
            }
            return ""
        }

        @JvmStatic
        fun getInstance(): LocationDispatcher {
            if (instance == null) {
                synchronized(LocationDispatcher::class.java) {
                    if (instance == null) {
                        instance = LocationDispatcher(0, false)
                    }
                }
            }
            return instance!!
        }

        // Takes over the descriptive fields of a result that is at most a minute old.
        @JvmStatic
        fun copyAddress(target: NetLocation?, source: NetLocation?) {
            // Does nothing when either side is null. It is called by requestOffline with the
            // manager's last result as source, so a fresh offline fix takes over address text it
            // does not compute itself. Any exception while copying is swallowed and leaves the
            // fields copied so far.
            if (source != null && target != null) {
                if (System.currentTimeMillis() - source.d <= 60000L) {
                    try {
                        target.resultCode = source.resultCode
                        target.country = source.country
                        target.province = source.province
                        target.city = source.city
                        target.district = source.district
                        target.street = source.street
                        target.streetNumber = source.streetNumber
                        target.poiName = source.poiName
                        target.adCode = source.adCode
                        target.cityCode = source.cityCode
                        target.aoiName = source.aoiName
                        target.address = source.address
                        target.description = source.description
                    } catch (e: Exception) {
                    }
                }
            }
        }

        @JvmStatic
        fun reportPhoneStatus(dispatcher: LocationDispatcher, action: Long) {
            try {
                dispatcher.updatePhoneStatus()
                StatsReporter.reportBytes(110131, ("phone status:" + (dispatcher.primary as PhoneStatus).toString() + ",action=" + action).toByteArray())
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Adds a plain text part without a filename to a multipart builder instance.
     */
    fun addFormField(name: String, value: String) {
        (tertiary as ArrayList<Any?>).add(FormParts.createFormData(name, null, TextBodyFactory.create(value, null)))
    }

    /**
     * Needs at least one part added through addFormField or addFilePart. It combines the boundary
     * in primary, the media type in secondary and the parts.
     */
    fun buildMultipartBody(): MultipartBody {
        val parts = tertiary as ArrayList<*>
        if (parts.isEmpty()) {
            throw IllegalStateException("Multipart body must have at least one part.")
        }
        return MultipartBody(primary as ByteString, secondary as MediaType, HttpUtil.toImmutableList(parts))
    }

    /**
     * Only tries the cache when the scan has a main cell updated within the last 30000 ms. It
     * counts the attempt, lets LocationCache.fillKey build a key from the scan, and looks up a
     * stored entry. A valid hit is counted again and returned with fromCache false. The returned
     * result may be non-null but invalid, so callers check isValid themselves.
     */
    fun requestCache(scan: ScanSnapshot): NetLocation? {
        val mainCell = scan.mainCell
        var result: NetLocation? = null
        if (mainCell != null && System.currentTimeMillis() - scan.mainCell.updateTime <= 30000L) {
            val manager = tertiary as NetworkLocationManager
            manager.count(100045)
            if (SdkConfig.productType == 8) {
                Counter.increment("nl_request_cache_count")
            }
            val cache = manager.cache
            if (cache != null) {
                // The key is shaped by the cache's own config; if fillKey returns false, no lookup
                // is made and result stays null.
                val key = CacheKey(cache.config)
                val match = CacheMatch(2)
                if (LocationCache.fillKey(scan, key, match)) {
                    val entry = cache.lookup(key, match)
                    if (entry != null) {
                        val counts = entry.counts
                        LocLog.print(
                            "loccache",
                            StringBuilder("loccachesuc:").append(
                                if (entry.location != null)
                                    "${entry.location.latitude},${entry.location.longitude},${entry.location.traceId},${entry.sampleCount},${counts[0]},${counts[1]},${counts[2]},${entry.confidence},${entry.radius}"
                                else ""
                            ).append(",").append((match.matchedKeys as HashSet<*>).size).toString()
                        )
                        // Conversion can fail and return null, in which case the lookup counts as
                        // a miss.
                        val cached = entry.toResult()
                        if (cached != null) {
                            cached.d = System.currentTimeMillis()
                            result = cached
                        }
                    }
                }
            }
            // The hit counters and trace mark apply only to valid results; an invalid converted
            // entry is still returned without them.
            if (result != null && result.isValid()) {
                Tracer.INSTANCE.mark("nllc")
                manager.count(100046)
                result.fromCache = false
                if (SdkConfig.productType == 8) {
                    Counter.increment("nl_cache_count")
                }
            }
            return result
        }
        // Reached both when the main cell is missing and when its update time is more than 30 s
        // old.
        LocLog.print("nlmgr", "request cache: failed as no main cell or cell info too old:" + scan.mainCell)
        return null
    }

    /**
     * Copies device state into the PhoneStatus in primary as integers, with 1 for true and 0 for
     * false.
     */
    fun updatePhoneStatus() {
        val status = primary as PhoneStatus
        val screen = ScreenState.INSTANCE
        status.screenState = if (screen.isScreenOn()) 1 else 0
        val simReady = if (SimState.INSTANCE.isReady()) 1 else 0
        status.simState = simReady
        status.networkConnected = if (NetworkMonitor.isConnected()) 1 else 0
        status.networkType = NetworkState.INSTANCE.getType()
        // The unlocked check is tested first, so lockState is 2 when unlocked, else 1 when locked,
        // else 0.
        val lockState = if (screen.isUnlocked()) {
            2
        } else {
            if (screen.isLocked()) 1 else 0
        }
        status.lockState = lockState
        val gps = if (GpsState.INSTANCE.isEnabled()) 1 else 0
        status.gpsState = gps
        status.locationDim = if (screen.isLocationDim()) 1 else 0
    }

    /**
     * Ready means an offline context is set in primary and the TaskRunner in secondary reports
     * ready. locateOffline returns null until both hold.
     */
    @Synchronized
    fun isReady(): Boolean = primary != null && (secondary as TaskRunner?)?.isReady() == true

    /**
     * The default key is a fixed prefix plus the canonical class name. Local and anonymous classes
     * have no canonical name, so they are rejected.
     */
    fun get(modelClass: Class<*>): ViewModel {
        val canonicalName = modelClass.canonicalName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        return get("androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName, modelClass)
    }

    /**
     * Returns the stored instance for the key when it already has the requested class. Otherwise
     * it creates a new one with the factory and stores it, replacing whatever was under that key.
     */
    fun get(key: String, modelClass: Class<*>): ViewModel {
        val factory = secondary as s0_2
        val store = primary as ViewModelStore
        val map = store.a
        // A stored value of another class, or none at all, fails the isInstance check below and
        // falls through to creation.
        val existing = map.get(key) as ViewModel?
        if (modelClass.isInstance(existing)) {
            // Only a SavedStateViewModelFactory with a non-null d gets j0_2.a applied to the reused instance;
            // other factories return it untouched.
            val savedStateFactory = factory as? SavedStateViewModelFactory
            if (savedStateFactory != null) {
                val lifecycle = savedStateFactory.d
                if (lifecycle != null) {
                    j0_2.a(existing, savedStateFactory.e!!, lifecycle)
                }
            }
            return existing!!
        }
        // The extras are a mutable copy of the base extras with the key added under NewInstanceFactory.b, so the
        // factory can see which key it is creating for.
        val extras = MutableCreationExtras(tertiary as CreationExtras)
        extras.set(ViewModelProvider.NewInstanceFactory.b, key)
        // AbstractMethodError is thrown when the factory class was compiled without the
        // two-argument method; the single-argument a is used instead.
        val created = try {
            factory.d(modelClass as Class<ViewModel>, extras)
        } catch (e: AbstractMethodError) {
            factory.a(modelClass)
        }
        // Any instance replaced under the same key has b() called on it after the new one is
        // stored.
        val previous = map.put(key, created) as ViewModel?
        previous?.b()
        return created
    }

    /**
     * A resource reference is resolved through ContextCompat with the wrapped context. If there is
     * no reference, or it resolves to null, the value is read straight from the TypedArray, which
     * also covers colours given inline.
     */
    fun getColorStateList(index: Int): ColorStateList? {
        val array = secondary as TypedArray
        if (array.hasValue(index)) {
            val resourceId = array.getResourceId(index, 0)
            if (resourceId != 0) {
                val colorStateList = ContextCompat.getColorStateList(primary as Context, resourceId)
                if (colorStateList != null) {
                    return colorStateList
                }
            }
        }
        return array.getColorStateList(index)
    }

    /**
     * A non-zero resource id is resolved with AppResources through the wrapped context; otherwise
     * the TypedArray's own drawable is returned.
     */
    fun getDrawable(index: Int): Drawable? {
        val array = secondary as TypedArray
        if (array.hasValue(index)) {
            val resourceId = array.getResourceId(index, 0)
            if (resourceId != 0) {
                return AppResources.getDrawable(primary as Context, resourceId)
            }
        }
        return array.getDrawable(index)
    }

    /**
     * Unlike getDrawable, this never reads an inline value. It returns null unless the attribute
     * is a non-zero resource reference, and it resolves that reference while holding the
     * DrawableManager's lock.
     */
    fun getDrawableIfKnown(index: Int): Drawable? {
        if ((secondary as TypedArray).hasValue(index)) {
            val resourceId = (secondary as TypedArray).getResourceId(index, 0)
            if (resourceId != 0) {
                val manager = DrawableManager.get()
                val context = primary as Context
                return synchronized(manager) {
                    manager.resourceManager.getDrawable(context, resourceId, true)
                }
            }
        }
        return null
    }

    /**
     * Returns null when the attribute has no resource id or the context is restricted. A single
     * TypedValue is created on first use and reused by later calls.
     */
    fun getFont(index: Int, style: Int, callback: FontCallback): Typeface? {
        val resourceId = (secondary as TypedArray).getResourceId(index, 0)
        if (resourceId != 0) {
            if (tertiary == null) {
                tertiary = TypedValue()
            }
            val context = primary as Context
            val typedValue = tertiary as TypedValue
            if (!context.isRestricted) {
                return ResourcesHelper.loadFont(context, resourceId, typedValue, style, callback, true, false)
            }
        }
        return null
    }

    // Total bit size of all nodes for the given version.
    fun getSize(version: Version): Int {
        // Each node adds a 4-bit header plus its character count bits, and then a data size that
        // depends on its mode's ordinal. Ordinals without a case add only the header.
        val nodes = primary as ArrayList<*>
        var total = 0
        for (item in nodes) {
            val node = item as ResultNode
            val count = node.characterLength
            val mode = node.mode
            val countBits = mode.getCharacterCountBits(version)
            // Example: a node with 10 count bits starts at 14 bits before its data.
            var size = countBits + 4
            when (mode.ordinal) {
                // Ordinal 1 packs each full group of 3 characters into 10 bits and adds 4 or 7
                // bits for 1 or 2 leftover characters. Example: 7 characters with 10 count bits
                // give 14 + 2*10 + 4 = 38.
                1 -> {
                    val remainder = count % 3
                    val tail = if (remainder == 1) 4 else if (remainder == 2) 7 else 0
                    size = count / 3 * 10 + size + tail
                }
                // Ordinal 2 packs each pair into 11 bits and an odd last character into 6.
                // Example: 5 characters with 9 count bits give 13 + 22 + 6 = 41.
                2 -> {
                    size = count / 2 * 11 + size + if (count % 2 == 1) 6 else 0
                }
                // Ordinal 4 is sized by the node's encoded byte length at 8 bits each, not by its
                // character count.
                4 -> size += node.getEncodedLength() * 8
                // Ordinal 5 replaces the whole size with count bits plus 12, whatever the
                // character count.
                5 -> size = countBits + 12
                // Ordinal 6 uses 13 bits per character.
                6 -> size += count * 13
            }
            total += size
        }
        return total
    }

    /**
     * Builds the offline engine and its downloader and wires them to the context in primary and
     * the runner in secondary, then stores the engine in tertiary. It starts the downloader thread
     * and blocks until that thread has a handler. Product type 8 also gets a second thread running
     * the engine.
     */
    fun startOfflineDownloader() {
        val context = primary as OfflineContext?
        val runner = secondary as TaskRunner?
        val engine = OfflineEngine()
        engine.buffer = RingBuffer(10)
        engine.state = 0
        engine.context = context
        engine.runner = runner
        val downloader = OfflineDownloader()
        downloader.lock = ReentrantReadWriteLock()
        val monitor = Any()
        downloader.monitor = monitor
        downloader.task = Task(downloader, 4)
        downloader.context = context
        downloader.runner = runner
        // Peak time ranges and a random time come from cloud config, and they are logged only when
        // at least one of them is set.
        val peakTimes = CloudConfig.getIntRanges("offline_peaktime_key")
        downloader.peakTimes = peakTimes
        val randomTime = CloudConfig.getInt("offline_randomtime_key")
        downloader.randomTime = randomTime
        if (peakTimes != null || randomTime != 0) {
            LocLog.print("OfflineDownloader", "offline peaktime:" + Arrays.deepToString(peakTimes) + ",random" + randomTime)
        }
        val uploadRef = Ref(downloader, 11)
        val client = DownloadClient()
        client.runner = runner
        client.ref = uploadRef
        val slot = DualRef(8, false)
        // A 1000-byte little-endian buffer backs the BufferWriter in the client's slot. The order
        // is set on the same buffer object before the writer is created.
        val buffer = ByteBuffer.allocate(1000)
        slot.second = buffer
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        slot.first = BufferWriter(0, buffer)
        client.slot = slot
        downloader.client = client
        engine.downloader = downloader
        tertiary = engine
        // The thread has to be started before the wait below, or the handler would never be set
        // and the wait would never end.
        Platform.threads.newThread("OfflineDownloader", 10, TaskRunner(downloader, 9)).start()
        // Wait until the downloader thread has set up its handler.
        synchronized(monitor) {
            while (downloader.handler == null) {
                try {
                    (downloader.monitor as java.lang.Object).wait()
                } catch (e: InterruptedException) {
                }
            }
        }
        // Only product type 8 starts the engine's own thread, and it is kept in trainThread.
        if (SdkConfig.productType == 8) {
            val thread = Platform.threads.newThread("offlineTrainLocatioin", 10, TaskRunner(engine, 4))
            engine.trainThread = thread
            thread.start()
        }
    }

    /**
     * Copies the widget's behaviours, size and strategy into the shared Measure, lets the measurer
     * fill in the results, and writes size and baseline back to the widget. Returns whether the
     * measurer asked for a solver pass. Because one Measure is reused, calls must not overlap.
     */
    fun measure(strategy: Int, widget: Widget, measurer: Measurer): Boolean {
        val measure = secondary as Measure
        val behaviours = widget.dimensionBehaviour
        val defaults = widget.matchConstraintDefault
        measure.horizontalBehavior = behaviours[0]
        measure.verticalBehavior = behaviours[1]
        measure.horizontalDimension = widget.getWidth()
        measure.verticalDimension = widget.getHeight()
        // Cleared before every call so that a flag set while measuring an earlier widget never
        // leaks into this result.
        measure.measuredNeedsSolverPass = false
        measure.measureStrategy = strategy
        val horizontalMatch = measure.horizontalBehavior == 3
        val verticalMatch = measure.verticalBehavior == 3
        // A ratio counts only when the behaviour on that axis is 3 and dimensionRatio is positive.
        // With default 4 on that axis, the behaviour given to the measurer becomes 1.
        val horizontalRatio = horizontalMatch && widget.dimensionRatio > 0.0f
        val verticalRatio = verticalMatch && widget.dimensionRatio > 0.0f
        if (horizontalRatio && defaults[0] == 4) {
            measure.horizontalBehavior = 1
        }
        if (verticalRatio && defaults[1] == 4) {
            measure.verticalBehavior = 1
        }
        // The measurer reads the adjusted behaviours, and its outputs are written back below.
        measurer.measure(widget, measure)
        widget.setWidth(measure.measuredWidth)
        widget.setHeight(measure.measuredHeight)
        widget.hasBaseline = measure.measuredHasBaseline
        widget.baselineDistance = measure.measuredBaseline
        widget.hasBaseline = measure.measuredBaseline > 0
        // Strategy returns to 0 so that the next use of the shared Measure starts from a neutral
        // value.
        measure.measureStrategy = 0
        return measure.measuredNeedsSolverPass
    }

    /**
     * Frees the wrapped TypedArray; none of this wrapper's attribute getters may be used
     * afterwards.
     */
    fun recycle() {
        (secondary as TypedArray).recycle()
    }

    /**
     * Only accepts types whose main type is multipart, so multipart/form-data passes and
     * text/plain throws. The accepted type replaces the default MIXED in secondary.
     */
    fun setType(type: MediaType) {
        if (type.type != "multipart") {
            throw IllegalArgumentException("multipart != $type")
        }
        secondary = type
    }

    /**
     * The layout's minimum sizes are zeroed while width and height are set, then restored with
     * negative values raised to 0. The container stored in tertiary is then laid out at the given
     * optimization level.
     */
    fun solveLinearSystem(layout: WidgetContainer, optimizationLevel: Int, width: Int, height: Int) {
        val minWidth = layout.minWidth
        val minHeight = layout.minHeight
        // Zeroing the minimums first means the saved values are only put back after the new size
        // has been set.
        layout.minWidth = 0
        layout.minHeight = 0
        layout.setWidth(width)
        layout.setHeight(height)
        if (minWidth < 0) {
            layout.minWidth = 0
        } else {
            layout.minWidth = minWidth
        }
        if (minHeight < 0) {
            layout.minHeight = 0
        } else {
            layout.minHeight = minHeight
        }
        // Layout runs on the container captured at construction, which may be a different object
        // from the layout argument.
        val container = tertiary as WidgetContainer
        container.optimizationLevel = optimizationLevel
        container.layout()
    }

    /**
     * Refills the list in primary with every child that has behaviour 3 on either axis, dropping
     * the previous contents first. It then marks the layout's dependency graph dirty so it will be
     * rebuilt.
     */
    fun updateHierarchy(layout: WidgetContainer) {
        val widgets = primary as ArrayList<Any?>
        widgets.clear()
        val size = layout.children.size
        for (index in 0 until size) {
            val widget = layout.children.get(index) as Widget
            val behaviours = widget.dimensionBehaviour
            if (behaviours[0] == 3 || behaviours[1] == 3) {
                widgets.add(widget)
            }
        }
        // Set even when no child qualifies, so every call triggers a rebuild.
        layout.dependencyGraph.dirty = true
    }

    // what: 0 first locate, 1 locate, 2 online request failed, 3 online result arrived
    override fun onEvent(event: Any?, what: Int, arg1: Int, arg2: Int) {
        // Each case casts event differently: 0 and 1 take a ScanSnapshot, 2 an OnlineRequest or
        // null, and 3 a two-element array of request and response.
        when (what) {
            // First locate: an interim result from a previous run is forgotten, and nothing is
            // done while an online request is pending. Online requests issued here pass
            // first=true, so requestOnline skips its frequency and block checks.
            0 -> {
                val manager = tertiary as NetworkLocationManager
                manager.reportedLocation = null
                val scan = event as ScanSnapshot?
                if (manager.pendingRequest != null) {
                    LocLog.print("nlmgr", "first ignore: on reuqest")
                } else if (manager.config.strategy.isCacheEnabled() && !SdkConfig.localDisabled) {
                    var result = requestCache(scan!!)
                    if (result != null && result.isValid()) {
                        manager.deliver(scan, result)
                        manager.worker.onLocateFinished()
                    } else {
                        // Outside product types 2 and 7 the online request goes out first, and the
                        // offline lookup runs while it is in flight.
                        if (!(SdkConfig.productType == 2 || SdkConfig.productType == 7)) {
                            requestOnline(scan.clone(), true, true)
                        }
                        // An offline result that passes checkOfflineResult is delivered and kept
                        // as reportedLocation. Case 3 compares a later online result against it,
                        // and onOnlineFailed finishes early when it is set.
                        if (manager.config.strategy.isOfflineEnabled()) {
                            val offline = manager.offline
                            if (offline != null) {
                                result = checkOfflineResult(offline.requestOffline(scan, true, if (manager.config.requestFlags.attachLast) manager.lastResult else null))
                            }
                        }
                        // Product types 2 and 7 go online only after the offline lookup gives
                        // nothing valid, and they finish the locate as soon as offline succeeds.
                        if (result == null || !result.isValid()) {
                            if (SdkConfig.productType == 2 || SdkConfig.productType == 7) {
                                requestOnline(scan.clone(), true, true)
                            }
                        } else {
                            manager.deliver(scan, result)
                            manager.reportedLocation = result
                            if (SdkConfig.productType == 2 || SdkConfig.productType == 7) {
                                manager.worker.onLocateFinished()
                            }
                        }
                    }
                } else {
                    LocLog.print("nlmgr", "first direct online")
                    requestOnline(scan!!.clone(), true, true)
                }
                Tracer.INSTANCE.mark("nrfl")
            }
            // Repeated locate: drops the interim result and returns while a request is pending. It
            // then decides whether the time since the last online result forces an online request,
            // and otherwise tries to reuse the last result or compute one locally before going
            // online.
            1 -> {
                val manager = tertiary as NetworkLocationManager
                manager.reportedLocation = null
                if (manager.pendingRequest != null) {
                    LocLog.print("nlmgr", "locing-onrequest")
                    return
                }
                // The scan's failure reason is reset so that any code set below belongs to this
                // round only.
                val scan = event as ScanSnapshot?
                if (scan != null) {
                    val reason = scan.failReason
                    reason.code = 0
                    reason.message = ""
                }
                // level is 0 for every product type except 7; from 1000 upward it disables forced
                // online and enables the fallback matcher.
                val level = if (SdkConfig.productType == 7) manager.worker.level else 0
                val worker = manager.worker
                val interval: Long
                // When bit 0 of workType is set, the strategy can shorten the interval. Example:
                // worker interval 60000 with a strategy that is neither strict nor moving and a
                // longInterval of 30000 gives 30000.
                if (1 == (worker.workType and 1)) {
                    val strategy = manager.config.strategy
                    interval = Math.min(worker.interval, if (!strategy.strict && !strategy.moving) strategy.longInterval else strategy.shortInterval)
                } else {
                    interval = worker.interval
                }
                val now = System.currentTimeMillis()
                val forceOnline: Boolean
                // Enough time has passed since the last online result, so online is forced, except
                // for product types 2 and 7 while now falls inside the configured peak ranges.
                if (now - manager.lastOnlineTime >= interval) {
                    LocLog.print(
                        "nlmgr",
                        "\u65f6\u95f4\u5df2\u5230\uff0c\u5f3a\u5236\u8d70\u5728\u7ebf, \u95f4\u9694:" + interval + ", " +
                            manager.worker.interval + ",locationWorkType:" + manager.worker.workType
                    )
                    if (SdkConfig.productType != 2 && SdkConfig.productType != 7 || !CloudConfig.inTimeRanges(now, LocConfig.peakTimeRanges)) {
                        forceOnline = true
                    } else {
                        LocLog.print("nlmgr", "\u5f3a\u5236\u5728\u7ebf\u547d\u4e2d\u9ad8\u5cf0\u7b56\u7565")
                        forceOnline = false
                    }
                } else {
                    forceOnline = false
                }
                var queriedCache = false
                // A forced request with level below 1000 skips all local attempts and goes
                // straight online.
                if (forceOnline && level < 1000) {
                    manager.count(100509)
                } else {
                    if (SdkConfig.productType == 8) {
                        Counter.increment("nl_request_last_count")
                    }
                    // useOnlineHistory makes the comparison use the last online result and scan
                    // instead of the last result of any origin.
                    val useHistory = manager.useOnlineHistory
                    val last = if (useHistory) manager.lastOnlineResult else manager.lastResult
                    val lastScan = if (useHistory) manager.lastOnlineScan else manager.lastScan
                    var reuseLast = false
                    // The last result may be reused only if it is valid, both scans exist, their
                    // cells match, and their fingerprints are similar enough. Every other path
                    // sets reuseLast false.
                    run judge@{
                        if (last != null && last.isValid() && lastScan != null && scan != null) {
                            run sameCells@{
                                // The same scan object skips the cell comparison and goes straight
                                // to the fingerprint check.
                                if (lastScan !== scan) {
                                    val cellA = lastScan.mainCell
                                    val cellB = scan.mainCell
                                    run cellsDiffer@{
                                        // The main cells must be the same object or have equal
                                        // non-null keys. The cell lists must also be the same
                                        // object, or have equal size with no registered cell
                                        // changing key at the same index.
                                        if (cellA === cellB || cellA != null && cellB != null && cellA.key() != null && cellA.key() == cellB.key()) {
                                            val cellsA = lastScan.cells
                                            val cellsB = scan.cells
                                            if (cellsA === cellsB) {
                                                return@sameCells
                                            }
                                            // Lists of different size, or a null list, fall out of
                                            // this block and are treated as a different cell.
                                            if (cellsA != null && cellsB != null && cellsA.size == cellsB.size) {
                                                val size = cellsA.size
                                                for (index in 0 until size) {
                                                    // Only registered cells are compared; unregistered
                                                    // cells at the same index may differ freely.
                                                    if ((cellsA[index] as CellInfo).isRegistered) {
                                                        val before = cellsA[index] as CellInfo?
                                                        val after = cellsB[index] as CellInfo?
                                                        val changed = if (before === after) {
                                                            false
                                                        } else if (before != null && after != null && before.key() != null) {
                                                            before.key() != after.key()
                                                        } else {
                                                            true
                                                        }
                                                        if (changed) {
                                                            return@cellsDiffer
                                                        }
                                                    }
                                                }
                                                return@sameCells
                                            }
                                        }
                                    }
                                    LocLog.print("nlmgr", "locing-different cell")
                                    reuseLast = false
                                    return@judge
                                }
                            }
                            // Similarity threshold: strict strategies need every fingerprint
                            // matched, others 0.618.
                            val threshold = if (manager.config.strategy.strict) 1.0 else 0.618
                            val similar: Boolean
                            if (lastScan !== scan) {
                                // One int array returns the count from each collect call, so each
                                // count is read right after its call.
                                val countHolder = IntArray(1)
                                val printsA = Fingerprints.collect(lastScan, countHolder)
                                val countA = countHolder[0]
                                val printsB = Fingerprints.collect(scan, countHolder)
                                val countB = countHolder[0]
                                if (countA != 0 || countB != 0) {
                                    val total = countA + countB
                                    var shared = 0
                                    if (printsA != null && printsB != null) {
                                        for (i in 0 until countA) {
                                            val print = printsA[i]
                                            for (j in 0 until countB) {
                                                if (print == printsB[j]) {
                                                    shared++
                                                    break
                                                }
                                            }
                                        }
                                    }
                                    // shared counts fingerprints of the last scan found in the new
                                    // one. Example: counts 10 and 8 with 6 shared gives 12 >=
                                    // 18*0.618 = 11.124, so the scans are similar; with the strict
                                    // threshold 12 >= 18 fails. Two scans with no fingerprints
                                    // count as similar.
                                    similar = shared * 2 >= total * threshold
                                } else {
                                    similar = true
                                }
                            } else {
                                similar = true
                            }
                            // Elapsed realtime is used so that wall-clock changes do not affect
                            // the 3 s mismatch window.
                            val elapsed = SystemClock.elapsedRealtime()
                            if (similar) {
                                manager.lastMismatchTime = 0L
                                reuseLast = true
                            } else {
                                val mismatchTime = manager.lastMismatchTime
                                // A single mismatch never reuses the last result. A mismatch
                                // within 3000 ms of the previous one does, and every mismatch
                                // records its own time.
                                reuseLast = mismatchTime != 0L && elapsed - mismatchTime < 3000L
                                manager.lastMismatchTime = elapsed
                            }
                            LocLog.print(
                                "nlmgr",
                                StringBuilder("locing-judge simi:").append(similar).append(", thres:")
                                    .append(if (manager.config.strategy.strict) 1.0 else 0.618).append(", last:").append(reuseLast).toString()
                            )
                            if (SdkConfig.productType == 8) {
                                Counter.increment("nl_last_count")
                            }
                        } else {
                            LocLog.print("nlmgr", "locing-no vaild info")
                            reuseLast = false
                        }
                    }
                    var result: NetLocation?
                    var fromFallback = false
                    // Without reuse, local sources are tried in order: offline, then cache, then
                    // the fallback matcher when level is at least 1000. Nothing local is tried
                    // when local use is disabled.
                    if (!reuseLast) {
                        if (!SdkConfig.localDisabled) {
                            result = null
                            // The offline engine gets primaryRequest true only for levels below
                            // 1000, which in requestOffline sets its level from the runner and
                            // cloud settings.
                            if (manager.config.strategy.isOfflineEnabled()) {
                                val offline = manager.offline
                                if (offline != null) {
                                    result = checkOfflineResult(offline.requestOffline(scan, level < 1000, if (manager.config.requestFlags.attachLast) manager.lastResult else null))
                                }
                            }
                            if (result != null && result.isValid()) {
                                manager.count(100511)
                            } else {
                                // queriedCache is passed on to the online request, so
                                // onOnlineFailed does not query the cache again for this scan.
                                if (manager.config.strategy.isCacheEnabled()) {
                                    result = requestCache(scan!!)
                                    queriedCache = true
                                }
                                if (result != null && result.isValid()) {
                                    manager.count(100512)
                                } else if (level >= 1000) {
                                    manager.count(100806)
                                    val fallback = manager.fallback
                                    if (fallback != null) {
                                        // The fallback's result is not checked for validity here;
                                        // the check below decides whether it is delivered.
                                        result = synchronized(fallback) {
                                            if (fallback.engine == null) {
                                                fallback.init()
                                            }
                                            (fallback.engine as MatchEngine).locate(scan, level)
                                        }
                                    } else {
                                        result = null
                                    }
                                    if (result != null) {
                                        manager.count(100805)
                                        fromFallback = true
                                    }
                                }
                            }
                        } else {
                            result = null
                        }
                    } else {
                        val lastResult = last!!
                        lastResult.fromCache = true
                        // elapsedNanos is derived from elapsed milliseconds times 1000000.
                        if (LocConfig.refreshCachedTime) {
                            lastResult.d = System.currentTimeMillis()
                            lastResult.elapsedNanos = SystemClock.elapsedRealtime() * 1000000L
                        }
                        result = lastResult
                        manager.count(100510)
                    }
                    // A valid result is delivered, the locate ends, and nothing goes online.
                    if (result != null && result.isValid()) {
                        if (!reuseLast && !fromFallback) {
                            result.fromCache = false
                            if (!queriedCache) {
                                // Offline results are stored as a copy tagged "mem", while cache
                                // results are stored as they are. Reused and fallback results
                                // never replace the last result.
                                manager.lastResult = NetLocation(result)
                                manager.lastResult.source = "mem"
                            } else {
                                manager.lastResult = result
                            }
                            // A clone is stored, so later changes to the live scan do not affect
                            // the next similarity check.
                            manager.lastScan = scan!!.clone()
                        }
                        manager.deliver(scan, result)
                        manager.worker.onLocateFinished()
                        LocLog.print(
                            "nlmgr",
                            "locing-noonline last:" + reuseLast + " querycache:" + queriedCache + " offenable:" + manager.config.strategy.isOfflineEnabled() +
                                " cacheenable:" + manager.config.strategy.isCacheEnabled() + " fps:" + describeScan(scan)
                        )
                        return
                    }
                    // No valid local result, so control continues to the online request below.
                    manager.count(100513)
                }
                LocLog.print(
                    "nlmgr",
                    "locing-online force:" + forceOnline + " querycache:" + queriedCache + " offenable:" + manager.config.strategy.isOfflineEnabled() +
                        " cacheenable:" + manager.config.strategy.isCacheEnabled() + " lasttime:" + manager.lastRequestTime + " fps:" + describeScan(scan)
                )
                Tracer.INSTANCE.mark("nrcl")
                // first=false applies the frequency and block checks, and queriedCache tells the
                // failure path whether the cache was already tried.
                requestOnline(scan!!.clone(), false, queriedCache)
                // A forced online request is paired with an offline locate at level 0 under the
                // offline object's lock.
                if (forceOnline) {
                    val offline = manager.offline
                    if (offline != null) {
                        synchronized(offline) {
                            offline.locateOffline(scan, 0, true)
                        }
                        return
                    }
                }
            }
            // Online failure. It acts only while a request is pending, and only if event is null
            // or is that same request, so failures of older requests are ignored.
            2 -> {
                val request = event as OnlineRequest?
                val manager = tertiary as NetworkLocationManager
                val pending = manager.pendingRequest
                // A null event is applied to whichever request is currently pending.
                if (pending != null && (request == null || pending === request)) {
                    // Failures while networkCategory is 0 are counted separately.
                    if (manager.networkCategory == 0) {
                        manager.count(100099)
                    }
                    (primary as RequestTracker).reset()
                    // The timeout task is cancelled so that it cannot report this request a second
                    // time.
                    val timeout = manager.timeoutTask.value as DualRef
                    (timeout.second as Scheduler).cancel(timeout.first as Runnable)
                    // The pending request is cancelled on the client and removed from the queue
                    // under the queue's lock.
                    val queue = manager.requestQueue
                    val current = manager.pendingRequest
                    if (current != null) {
                        Platform.requestClient().cancelRequest(current)
                        synchronized(queue.lock) {
                            (queue.requests as LinkedList<Any?>).remove(current)
                        }
                    }
                    // pendingRequest is cleared before onOnlineFailed runs, so anything it
                    // delivers or triggers sees no request in flight.
                    val failed = manager.pendingRequest
                    val failedScan = failed.scan
                    manager.pendingRequest = null
                    onOnlineFailed(failed, failedScan)
                }
            }
            // Online result: the response is handled only when its request is still the pending
            // one, and late responses are dropped.
            3 -> {
                // The event must be an array holding the request at index 0 and the response at
                // index 1.
                val pair = event as Array<*>
                val request = pair[0] as OnlineRequest
                val response = pair[1] as OnlineResponse
                if (SdkConfig.productType == 8 && request.workType == 1) {
                    Counter.increment("nl_online_count")
                }
                val manager = tertiary as NetworkLocationManager
                val pending = manager.pendingRequest
                // After the timeout is cancelled and pendingRequest cleared, the outcome is
                // handled as either success or failure.
                if (pending != null && pending === request) {
                    val timeout = manager.timeoutTask.value as DualRef
                    (timeout.second as Scheduler).cancel(timeout.first as Runnable)
                    val finished = manager.pendingRequest
                    val requestScan = finished.scan
                    manager.pendingRequest = null
                    val location = response.result
                    if (location != null) {
                        // Result code "85", after trimming, blocks online requests for 60000 ms of
                        // elapsed time through blockedUntil, which requestOnline checks.
                        if ("85" == location.resultCode.trim { it <= ' ' }) {
                            manager.blockedUntil = SystemClock.elapsedRealtime() + 60000L
                            manager.count(100093)
                        }
                        if (Texts.isEmpty(location.locId)) {
                            manager.count(100100)
                        }
                    }
                    // A valid result clears the recent-request timestamps in primary and takes the
                    // request's trace id when it has one.
                    if (location != null && location.isValid()) {
                        (primary as RequestTracker).timestamps.clear()
                        if (!Texts.isEmpty(request.traceId)) {
                            location.traceId = request.traceId
                        }
                        location.fromCache = false
                        // hasWifi is false only when there is no connected Wi-Fi and the Wi-Fi
                        // list is empty; such cell-only results are counted and logged.
                        val hasWifi = !(requestScan.connectedWifi == null && requestScan.wifis.size <= 0)
                        if (manager.networkConnected) {
                            if (!hasWifi) {
                                manager.count(100222)
                            }
                        } else {
                            manager.count(100221)
                        }
                        if (!hasWifi) {
                            logNetworkState("result cell only")
                        }
                        manager.count(100103)
                        LocLog.print("nlmgr", "locing-onlineloc report\uff1a" + Texts.describe(location))
                        val reported = manager.reportedLocation
                        val delivered: Boolean
                        // With no interim result the online one is always delivered. When case 0
                        // already reported one, the online result is delivered only if
                        // reported.a(location) exceeds 10.0.
                        if (reported == null || reported.a(location) > 10.0) {
                            manager.deliver(requestScan, location)
                            delivered = true
                        } else {
                            delivered = false
                        }
                        if ("-1" == location.status) {
                            "8" == location.subType
                        }
                        // The offline engine only learns from results that were delivered. If the
                        // engine does not exist yet, the downloader is started instead, and
                        // nothing happens unless the offline object is ready.
                        if (delivered) {
                            val offline = manager.offline
                            if (offline != null) {
                                val traceId = finished.traceId
                                synchronized(offline) {
                                    if (offline.isReady()) {
                                        val engine = offline.tertiary as OfflineEngine?
                                        if (engine == null) {
                                            offline.startOfflineDownloader()
                                        } else {
                                            engine.onOnlineResult(requestScan, location, traceId)
                                        }
                                    }
                                }
                            }
                        }
                        // The fallback matcher learns from every valid online result and is
                        // created on first use.
                        val fallback = manager.fallback
                        if (fallback != null) {
                            synchronized(fallback) {
                                if (fallback.engine == null) {
                                    fallback.init()
                                }
                                (fallback.engine as MatchEngine).learn(requestScan, location)
                            }
                        }
                        // When the offline tag check is on and the result has no tag, offline use
                        // is switched off in the strategy.
                        if (LocConfig.checkOfflineTag && Texts.isEmpty(location.offlineTag)) {
                            manager.config.strategy.useOffline = false
                        }
                        // This time feeds the forced-online interval check in case 1.
                        manager.lastOnlineTime = System.currentTimeMillis()
                        val cache = manager.cache
                        if (cache != null) {
                            cache.put(requestScan, location)
                        }
                        // The last result is a copy tagged "mem", while the online history keeps
                        // the original result and scan.
                        manager.lastResult = NetLocation(location)
                        manager.lastResult.source = "mem"
                        manager.lastScan = requestScan
                        manager.worker.onLocateFinished()
                        manager.lastOnline = location
                        manager.lastOnlineResult = location
                        manager.lastOnlineScan = requestScan
                    } else {
                        // Invalid or missing result: status "8" sets failure code 8 on the scan;
                        // anything else, including a null location, sets code 7.
                        if ("8" == (if (location != null) location.status else "").trim { it <= ' ' }) {
                            manager.count(100101)
                            if (requestScan != null) {
                                val reason = requestScan.failReason
                                reason.code = 8
                                reason.message = ""
                            }
                        } else {
                            manager.count(100208)
                            if (requestScan != null) {
                                val reason = requestScan.failReason
                                reason.code = 7
                                reason.message = ""
                            }
                        }
                        // The failure path may still deliver a cache or offline result, and the
                        // primary tracker is reset afterwards.
                        onOnlineFailed(finished, requestScan)
                        (primary as RequestTracker).reset()
                    }
                    // Runs whether or not the result was valid.
                    if (location != null) {
                        // extInfo holds "key:value" pairs separated by '*'
                        var extras: JSONObject? = null
                        val extInfo = location.extInfo
                        if (!Texts.isEmpty(extInfo)) {
                            try {
                                val parsed = JSONObject()
                                // Example: "suc:1*foo:bar" gives {"suc":"1","foo":"bar"}. An entry
                                // without a colon is skipped, and for "a:b:c" only "b" is kept.
                                val entries = Pattern.compile("\\*").split(extInfo)
                                for (entry in entries) {
                                    val pairParts = Pattern.compile(":").split(entry)
                                    if (pairParts.size >= 2) {
                                        parsed.put(pairParts[0], pairParts[1])
                                    }
                                }
                                extras = parsed
                            } catch (e: JSONException) {
                            }
                        }
                        // The parsed suc value tells the report channel whether its payload was
                        // accepted, using the payload recorded in lastData by requestOnline.
                        if (extras != null) {
                            val reporter = CloudState.reporter
                            if (reporter != null) {
                                try {
                                    // optInt turns the string "1" into 1, and a missing or
                                    // non-numeric value into 0, which counts as failure.
                                    val success = extras.optInt("suc")
                                    val target = reporter.target as ReportTarget
                                    (target.channel as BooleanCallback).onResult(success != 0, target.lastData as Payload?)
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Poolable objects are marked released before the resetter runs. The return value is whatever
     * the pool reports for taking the object back.
     */
    override fun release(instance: Any?): Boolean {
        if (instance is Poolable) {
            instance.getVerifier().isReleased = true
        }
        (secondary as Resetter).reset(instance)
        // The resetter runs even when the pool then declines the object.
        return (tertiary as SimplePool).release(instance)
    }

    /**
     * Content-info kinds hold the content URI in primary, the description in secondary and the
     * link URI in tertiary.
     */
    override fun getContentUri(): Uri? {
        return primary as Uri?
    }

    /**
     * Clears the running flag, cancels the download call, and deletes the file.
     */
    override fun cancel() {
        (primary as AtomicBoolean).set(false)
        (secondary as DownloadCall).cancel()
        // getAndSet(null) takes the file atomically, so when cancel runs twice only one call gets
        // the file to delete.
        val file = (tertiary as AtomicReference<File?>).getAndSet(null)
        if (file != null) {
            file.delete()
        }
    }

    /**
     * Rewinds the buffered stream before parsing, so every header query reads from the same
     * starting point. It relies on a mark having been set on that stream.
     */
    @Throws(IOException::class)
    override fun getImageOrientation(): Int {
        val parsers = tertiary as List<*>
        val stream = (primary as i_2).b as BufferedStream
        stream.reset()
        return Platform.getOrientation(parsers, stream, secondary as ArrayPool)
    }

    override fun requestPermission() {}

    override fun getLinkUri(): Uri? {
        return tertiary as Uri?
    }

    /**
     * Reuses a pooled object when there is one, otherwise the factory creates one. Poolable
     * objects are marked not released either way.
     */
    override fun acquire(): Any? {
        var instance = (tertiary as SimplePool).acquire()
        if (instance == null) {
            instance = (primary as Factory).create()
            if (Log.isLoggable("FactoryPools", 2)) {
                instance!!.javaClass.toString()
            }
        }
        if (instance is Poolable) {
            instance.getVerifier().isReleased = false
        }
        return instance
    }

    /**
     * Rewinds the stream first, so decoding starts from the mark even after header parsing has
     * read ahead.
     */
    override fun decodeBitmap(options: BitmapFactory.Options?): Bitmap? {
        val stream = (primary as i_2).b as BufferedStream
        stream.reset()
        return BitmapFactory.decodeStream(stream, null, options)
    }

    /**
     * Returns whatever description slot the content-info constructor stored, possibly null.
     */
    override fun getDescription(): ClipDescription? {
        return secondary as ClipDescription?
    }

    override fun getInputContentInfo(): Any? {
        return null
    }

    /**
     * Caps markLimit at the current buffer length while holding the stream's lock.
     */
    override fun stopGrowingBuffers() {
        val stream = (primary as i_2).b as BufferedStream
        synchronized(stream) {
            stream.markLimit = stream.buf.size
        }
    }

    /**
     * Like getImageOrientation, it rewinds before asking the parsers, so the two queries can run
     * in either order.
     */
    @Throws(IOException::class)
    override fun getImageType(): ImageHeaderParser.ImageType {
        val parsers = tertiary as List<*>
        val stream = (primary as i_2).b as BufferedStream
        stream.reset()
        return Platform.getType(parsers, stream, secondary as ArrayPool)
    }

    // Returns today's uploaded size; the counters start over on a new day.
    @Synchronized
    fun uploadedSizeToday(type: Int, channel: Int): Long {
        // The day marker is kept per type. On a new day both channel counters of that type are
        // zeroed and 0 is returned. Example: type 3, channel 1 resets uploaded_size_3_1 and
        // uploaded_size_3_2. Any channel other than 1 is paired with 1.
        val store = tertiary as KvStore
        val lastDay = store.getInt("last_upload_day_" + type, -1)
        val calendar = secondary as Calendar
        calendar.timeInMillis = System.currentTimeMillis()
        val today = calendar.get(Calendar.DAY_OF_YEAR)
        // Days are compared by DAY_OF_YEAR from the Calendar in secondary, using the Calendar's
        // own time zone.
        if (today != lastDay) {
            store.putInt(today, "last_upload_day_" + type)
            store.putLong(0L, "uploaded_size_" + type + "_" + channel)
            store.putLong(0L, StringBuilder("uploaded_size_").append(type).append("_").append(if (channel == 1) 2 else 1).toString())
            store.commit()
            return 0L
        }
        return store.getLong("uploaded_size_" + type + "_" + channel)
    }

    /**
     * Returns null until isReady holds. The first successful call starts the downloader, which
     * blocks until its thread is ready, and every call is serialized on this instance.
     */
    @Synchronized
    fun locateOffline(scan: ScanSnapshot?, level: Int, flag: Boolean): NetLocation? {
        if (!isReady()) {
            return null
        }
        // tertiary stays null until startOfflineDownloader stores the engine there.
        if (tertiary == null) {
            startOfflineDownloader()
        }
        return (tertiary as OfflineEngine).locate(scan, level, flag)
    }

    /**
     * Works out the offline level, counts the attempt and its outcome separately for primary and
     * other requests, and fills the result's address fields from last.
     */
    @Synchronized
    fun requestOffline(scan: ScanSnapshot?, primaryRequest: Boolean, last: NetLocation?): NetLocation? {
        var level = 0
        // Requests that are not primary always use level 0. Primary ones use 8 when a runner
        // exists, or the cloud offlineLevel when the runner has a source and settings exist.
        if (primaryRequest) {
            val runner = secondary as TaskRunner?
            if (runner != null) {
                level = 8
                if (runner.source != null) {
                    val settings = CloudState.settings
                    if (settings != null) {
                        level = settings.offlineLevel
                    }
                }
            }
        }
        if (primaryRequest) {
            StatsReporter.count(100033)
            StatsReporter.count(100081)
        } else {
            StatsReporter.count(100034)
            StatsReporter.count(100082)
        }
        val result = locateOffline(scan, level, false)
        if (result != null && result.isValid()) {
            if (primaryRequest) {
                StatsReporter.count(100083)
            } else {
                StatsReporter.count(100084)
            }
        } else if (primaryRequest) {
            StatsReporter.count(100085)
        } else {
            StatsReporter.count(100086)
        }
        // Fills the result's descriptive fields from last; nothing is copied when either is null
        // or last fails copyAddress's age check.
        copyAddress(result, last)
        return result
    }

    // Drops an offline result that lies too far from a recent online one.
    fun checkOfflineResult(location: NetLocation?): NetLocation? {
        // Returns the input unchanged when there is no last online result or no offline result.
        var result = location
        if (SdkConfig.productType == 8) {
            Counter.increment("nl_request_offline_count")
        }
        val manager = tertiary as NetworkLocationManager
        if (manager.lastOnline != null && result != null) {
            val now = System.currentTimeMillis()
            val lastOnline = manager.lastOnline
            // An online result more than 20000 ms old is not used to judge the offline one.
            if (now - lastOnline.d > 20000L) {
                return result
            }
            // When lastOnline.a(result) exceeds LocConfig.offlineMaxDistance, the result is
            // dropped and offline use is switched off in the strategy.
            if (lastOnline.a(result) > LocConfig.offlineMaxDistance) {
                manager.config.strategy.useOffline = false
                result = null
            }
            if (SdkConfig.productType == 8 && result != null && result.isValid()) {
                Counter.increment("nl_offline_count")
            }
        }
        return result
    }

    /**
     * Channel 1 selects the statistics channel and any other value the report channel; the common
     * query parameters are appended last.
     */
    @Synchronized
    fun uploadUrl(channel: Int): String {
        val builder = StringBuilder("https://cgicol.amap.com/dataPipeline/uploadData?channel=")
        return builder.append(if (channel == 1) "statistics" else "report")
            .append("&version=v1").append(UrlParams.commonQuery()).toString()
    }

    /**
     * On the first call of a new day the size is stored as the new total, not added, and the
     * paired channel is zeroed. Example: 500 recorded yesterday, then 200 today leaves 200. Later
     * calls on the same day add to the stored value.
     */
    @Synchronized
    fun addUploadedSize(size: Long, type: Int, channel: Int) {
        val store = tertiary as KvStore
        val lastDay = store.getInt("last_upload_day_$type", -1)
        val calendar = secondary as Calendar
        calendar.timeInMillis = System.currentTimeMillis()
        val today = calendar.get(Calendar.DAY_OF_YEAR)
        if (today != lastDay) {
            store.putInt(today, "last_upload_day_$type")
            store.putLong(size, "uploaded_size_" + type + "_" + channel)
            store.putLong(0L, StringBuilder("uploaded_size_").append(type).append("_").append(if (channel == 1) 2 else 1).toString())
            store.commit()
            return
        }
        // Same-day path: reads the running total for this type and channel, adds size, and
        // commits.
        val uploaded = store.getLong("uploaded_size_" + type + "_" + channel)
        store.putLong(uploaded + size, "uploaded_size_" + type + "_" + channel)
        store.commit()
    }

    /**
     * Only kinds 3, 11 and 17 have their own text; all others use the default object string.
     */
    override fun toString(): String {
        return when (kind) {
            3 -> String.format("<UrlConnectionConfigure url=%s headers=%s>", primary as String?, tertiary as Map<*, *>?)
            // Kind 11 lists its nodes in order, separated by commas.
            11 -> {
                val builder = StringBuilder()
                val nodes = primary as ArrayList<*>
                var previous: ResultNode? = null
                for (item in nodes) {
                    val node = item as ResultNode
                    if (previous != null) {
                        builder.append(",")
                    }
                    builder.append(node.toString())
                    previous = node
                }
                builder.toString()
            }
            // Kind 17 prints the strategy from tertiary, the sha256 from primary and the source
            // URL from secondary.
            17 -> "updateStrategy: " + (tertiary as String?) + " sha256:" + (primary as String?) + " sourceUrl:" + (secondary as String?)
            else -> super.toString()
        }
    }

    /**
     * Sends one online request for the scan and makes it the manager's pending request. It then
     * re-arms the timeout task, whose firing or the response's arrival is handled by onEvent cases
     * 2 and 3. Requests that are not first can be cut off before sending.
     */
    fun requestOnline(scan: ScanSnapshot, first: Boolean, cacheQueried: Boolean) {
        var hasInterceptor = false
        var payloadBytes: ByteArray? = null
        val manager = tertiary as NetworkLocationManager
        // First requests bypass both the minimum interval and the block windows.
        if (!first) {
            val elapsed = SystemClock.elapsedRealtime()
            // Too frequent means less than LocConfig.onlineMinInterval of elapsed time since the
            // last request was sent; this sets failure code 4.
            val tooFrequent = elapsed - manager.lastRequestTime < LocConfig.onlineMinInterval
            if (tooFrequent) {
                manager.count(100091)
                val reason = scan.failReason
                reason.code = 4
                reason.message = ""
            }
            val blockedUntil = manager.blockedUntil
            // Blocked while elapsed time is before blockedUntil (code 3) or before retryAfter
            // (code 2). A block code overwrites the frequency code 4.
            val blocked = !(elapsed >= blockedUntil && elapsed >= manager.retryAfter)
            if (elapsed < blockedUntil) {
                val reason = scan.failReason
                reason.code = 3
                reason.message = ""
            } else if (elapsed < manager.retryAfter) {
                val reason = scan.failReason
                reason.code = 2
                reason.message = ""
            }
            // A cut request clears the last result and scan and delivers null. It also sets
            // lastOnlineTime to now, so case 1 does not force online again until the interval
            // passes.
            if (tooFrequent || blocked) {
                manager.count(100090)
                LocLog.print(
                    "nlmgr",
                    "locing-final failed as online cut:, " + tooFrequent + ", " + blocked + ", " + elapsed + ", " +
                        manager.lastRequestTime + ", " + LocConfig.onlineMinInterval + ", " + manager.retryAfter + ", " + manager.blockedUntil
                )
                manager.lastResult = null
                manager.lastScan = null
                // Wall-clock time is used here, matching the check in case 1.
                manager.lastOnlineTime = System.currentTimeMillis()
                manager.deliver(scan, null)
                manager.worker.onLocateFinished()
                return
            }
        }
        // Network state is sampled here and read later by case 2's counter and by logNetworkState.
        manager.networkConnected = NetworkMonitor.isConnected()
        val networkType = NetworkState.INSTANCE.getType()
        // Types 11 and 12 give category 1, type 10 gives 0, and all others give 2. Category 2 gets
        // a 12000 ms timeout, the rest 20000 ms.
        manager.networkCategory = if (networkType != 11 && networkType != 12) (if (networkType != 10) 2 else 0) else 1
        val timeout = if (manager.networkCategory == 2) 12000L else 20000L
        // Recorded before sending; the next request's frequency check measures from this point.
        manager.lastRequestTime = SystemClock.elapsedRealtime()
        val onlineConfig = manager.config.onlineConfig
        // With an online config the request can carry a report payload and uses the configured
        // value. Without one, a local sender is used with no payload.
        if (onlineConfig != null && onlineConfig.value != null) {
            // Only requests that are not first take the next payload from an enabled channel.
            // lastData is overwritten even with null, so case 3 reports only on this request's
            // payload.
            if (!first) {
                val reporter = CloudState.reporter
                if (reporter != null) {
                    val target = reporter.target as ReportTarget
                    val channel = target.channel as BooleanCallback?
                    if (channel != null) {
                        val payload = synchronized(channel) {
                            if (channel.enabled) (channel.source as PayloadSource).next() else null
                        }
                        target.lastData = payload
                        val data = (reporter.target as ReportTarget).lastData as Payload?
                        if (data != null) {
                            payloadBytes = data.bytes
                        }
                    }
                }
            }
            // The new request replaces pendingRequest even if another was set, which makes results
            // for the older one stale in case 3.
            manager.pendingRequest = OnlineRequest(scan, payloadBytes, manager.encoder.encode(scan), manager.config.onlineConfig.value as DualRef)
            val request = manager.pendingRequest
            val settings = CloudState.settings
            // Uses the cloud requestVersion when settings exist, otherwise 3.
            request.version = if (settings != null) settings.requestVersion else 3
            val flags = manager.config.requestFlags
            request.enableExtra = flags.enableExtra
            request.attachLast = flags.attachLast
            request.enabled = true
            request.cacheQueried = cacheQueried
            request.mode = LocConfig.requestMode
            request.option = LocConfig.requestOption
            request.workType = manager.worker.workType
            request.tag = manager.requestTag
            request.extra = LocConfig.requestExtra
            if (SdkConfig.productType == 8 && manager.worker.workType == 1) {
                Counter.increment("nl_request_online_count")
            }
            val queue = manager.requestQueue
            val callbackHolder = manager.callbackHolder
            callbackHolder.first = queue.callback
            HostSelector.getInstance().select(request.mode)
            // The default sender is created once per queue, taking its country from preferences
            // with its built-in value as default.
            if (queue.sender == null) {
                val sender = DefaultSender()
                sender.country = Prefs.INSTANCE.getString("aos_country", sender.country)
                queue.sender = sender
            }
            val withInterceptor = queue.interceptor != null
            // The request joins the queue only when send returns true, and it is added under the
            // queue's lock, which case 2 also takes to remove it.
            if ((queue.sender as RequestSender).send(request, callbackHolder, withInterceptor)) {
                synchronized(queue.lock) {
                    (queue.requests as LinkedList<Any?>).add(request)
                }
            }
            // Only work types with bit 0 set are tracked for request frequency.
            if (1 == (manager.worker.workType and 1)) {
                // Flags 40 online requests within one minute.
                val tracker = secondary as RequestTracker
                // The list never holds more than 40 entries: the oldest is dropped at 40 before
                // the new time is added.
                if (tracker.timestamps.size == 40) {
                    tracker.timestamps.removeFirst()
                }
                val elapsed = SystemClock.elapsedRealtime()
                tracker.timestamps.add(elapsed)
                // Example: 40 requests whose oldest was sent 50 s ago triggers the warning count,
                // while the same 40 spread over 70 s does not.
                if (tracker.timestamps.size == 40 && elapsed - (tracker.timestamps.get(0) as Long) < 60000L) {
                    LocLog.print("nlmgr", "online request frequently")
                    tracker.manager.count(100566)
                }
            }
            // The stat id is offset by the work type, so each type gets its own counter.
            StatsReporter.count(manager.worker.workType + 100567)
        } else {
            // Without an online config no report payload or cloud version is attached.
            manager.pendingRequest = OnlineRequest(scan, null, manager.encoder.encode(scan), null)
            val request = manager.pendingRequest
            val flags = manager.config.requestFlags
            request.enableExtra = flags.enableExtra
            request.attachLast = flags.attachLast
            request.enabled = true
            request.cacheQueried = cacheQueried
            request.mode = LocConfig.requestMode
            val queue = manager.requestQueue
            val callbackHolder = manager.callbackHolder
            callbackHolder.first = queue.callback
            HostSelector.getInstance().select(request.mode)
            // One particular SdkConfig.channel value gets LocalSender(1), all others
            // LocalSender(0), and only when the queue has no sender yet.
            if (queue.sender == null && SdkConfig.channel == "WANXIANG") {
                queue.sender = LocalSender(1)
            } else if (queue.sender == null) {
                queue.sender = LocalSender(0)
            }
            if (queue.interceptor != null) {
                hasInterceptor = true
            }
            if ((queue.sender as RequestSender).send(request, callbackHolder, hasInterceptor)) {
                synchronized(queue.lock) {
                    (queue.requests as LinkedList<Any?>).add(request)
                }
            }
        }
        if (SdkConfig.productType == 8) {
            Counter.increment("nl_request_aos_count")
        }
        manager.count(100102)
        // Cancelling before posting leaves exactly one pending timeout, timed for this request.
        val timeoutHolder = manager.timeoutTask.value as DualRef
        val scheduler = timeoutHolder.second as Scheduler
        val task = timeoutHolder.first as Runnable
        scheduler.cancel(task)
        scheduler.postDelayed(task, timeout)
    }

    /**
     * Logs the prefix followed by the connected flag and the network category recorded by
     * requestOnline.
     */
    fun logNetworkState(prefix: String) {
        val builder = StringBuilder().append(prefix).append(":")
        val manager = tertiary as NetworkLocationManager
        LocLog.print("nlmgr", builder.append(manager.networkConnected).append(",").append(manager.networkCategory).toString())
    }

    /**
     * Runs once an online request has failed and been cleared. If an interim result was already
     * delivered, it only finishes the locate. Otherwise it tries the cache and then offline,
     * updates or clears the last result, and delivers whatever it found, which may be null.
     */
    fun onOnlineFailed(request: OnlineRequest, scan: ScanSnapshot?) {
        val manager = tertiary as NetworkLocationManager
        // case 0 sets reportedLocation when it delivers an offline result early, so nothing more
        // is delivered for that scan.
        if (manager.reportedLocation != null) {
            manager.worker.onLocateFinished()
            LocLog.print("nlmgr", "locing-online had reported")
            return
        }
        var result: NetLocation?
        var fromOffline = false
        if (!SdkConfig.localDisabled) {
            // The cache is skipped when this request's scan was already checked in case 1; when it
            // is tried, scan must be non-null.
            result = if (!request.cacheQueried && manager.config.strategy.isCacheEnabled()) {
                requestCache(scan!!)
            } else {
                null
            }
            // Offline is tried as a non-primary request, so requestOffline uses level 0.
            if ((result == null || !result.isValid()) && manager.config.strategy.isOfflineEnabled()) {
                val offline = manager.offline
                if (offline != null) {
                    result = checkOfflineResult(offline.requestOffline(scan, false, if (manager.config.requestFlags.attachLast) manager.lastResult else null))
                    fromOffline = true
                }
            }
        } else {
            result = null
        }
        // An offline result is stored as a copy tagged "mem", a cache result as it is; with no
        // valid result the last result and scan are cleared.
        if (result != null && result.isValid()) {
            result.fromCache = false
            if (fromOffline) {
                manager.lastResult = NetLocation(result)
                manager.lastResult.source = "mem"
            } else {
                manager.lastResult = result
            }
            manager.lastScan = scan
        } else {
            manager.lastResult = null
            manager.lastScan = null
        }
        // Delivery happens even when result is null, so listeners always hear the end of a failed
        // request.
        manager.deliver(scan, result)
        logNetworkState("OnlineRequestFail")
        manager.worker.onLocateFinished()
    }

    /**
     * Adds a part named "file" with the given file name and body to a multipart builder instance.
     */
    fun addFilePart(fileName: String?, body: RequestBody) {
        (tertiary as ArrayList<Any?>).add(FormParts.createFormData("file", fileName, body))
    }
}
