/*
 * Implements many callback interfaces in one class, and the constructor's kind value picks between
 * alternatives in construct and createRequestManager. Most overrides are thin: bitmaps are
 * allocated fresh and recycled at once, media sources are opened from a file descriptor, and the
 * menu and memory callbacks do nothing. The part with state is the per-owner encrypted chat
 * database. getDatabase opens one instance per owner hash and caches it in
 * ChatCacheDatabase.INSTANCES, closeDatabase removes it and shuts it down once no operation is
 * active, and deleteDatabaseFiles closes it before removing its files. Static helpers also
 * binary-search a sorted newline-separated suffix table, build MultipartType values from UTF-8
 * text or hex, and load plugins by reflection from config.
 */
package app.chat.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Path
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.NetworkInfo
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.fragment.app.t0_2
import androidx.lifecycle.ViewModel
import androidx.lifecycle.s0_2
import app.glide.GlideRequestManager
import app.util3.EdgeToEdgeHelper
import bitmap.BitmapRecycler
import bytes.MultipartType
import chat.cache.ChatCacheKeys
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import config.ConfigStore
import dbutil.ViewFinder
import decode.DecodeListener
import decode.MediaSourceInitializer
import device.OaidProvider
import digest.DigestHolder
import factory.InstanceConstructor
import hexutil.HexDigits
import mapping.ValueFunction
import memory.MemoryTrimmer
import menu.MenuCallback
import menu.MenuModel
import net.zetetic.database.Logger
import net.zetetic.database.NoopTarget
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory
import org.json.JSONObject
import plugin.PluginClasses
import plugin.PluginLocator
import pool.PoolFactory
import storage.CloseCallback
import util.StringUtils
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The kind value is fixed at construction and is read only by construct and createRequestManager;
 * every other override behaves the same for any kind.
 */
class ChatCacheHelper(
    @JvmField val kind: Int,
) : s0_2,
    ValueFunction,
    OaidProvider,
    BitmapRecycler,
    PoolFactory,
    MenuCallback,
    DecodeListener,
    MediaSourceInitializer,
    InstanceConstructor,
    MemoryTrimmer {
    /**
     * Ignores the requested class and returns a new t0_2 built with true on each call.
     */
    override fun a(genericType: Class<*>?): ViewModel =
        t0_2(true)

    /**
     * True for a NetworkInfo and for null, false for every other value.
     */
    override fun apply(value: Any?): Boolean = value is NetworkInfo || value == null

    override fun onCloseMenu(
        menu: MenuModel,
        allMenusAreClosing: Boolean,
    ) = Unit

    /**
     * There is no pooling: each call allocates a new bitmap, and a null config throws at the !!
     * before createBitmap runs.
     */
    override fun get(
        width: Int,
        height: Int,
        config: Bitmap.Config?,
    ): Bitmap = Bitmap.createBitmap(width, height, config!!)

    override fun onDecodeComplete(
        bitmap: Bitmap,
        pool: BitmapRecycler,
    ) = Unit

    /**
     * The bitmap is recycled at once rather than kept for reuse, so a caller must not draw or read
     * it after handing it here.
     */
    override fun put(bitmap: Bitmap) {
        bitmap.recycle()
    }

    /**
     * Same as get: no dirty bitmap is reused, and a new one is allocated on every call.
     */
    override fun getDirty(
        width: Int,
        height: Int,
        config: Bitmap.Config?,
    ): Bitmap = Bitmap.createBitmap(width, height, config!!)

    // Reads the OAID from the Nubia device id provider.
    override fun getOaid(context: Context?): String? {
        if (context == null) return null
        val uri = Uri.parse("content://cn.nubia.provider.deviceid.dataid/oaid")
        // Only the first row is read. A null cursor or an empty result leaves the result null, and
        // the cursor is closed after reading.
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        var oaid: String? = null
        if (cursor != null) {
            if (cursor.moveToNext()) {
                oaid = cursor.getString(cursor.getColumnIndex("device_ids_grndid"))
            }
            cursor.close()
        }
        return oaid
    }

    override fun initializeExtractor(
        extractor: MediaExtractor,
        dataSource: Any?,
    ) {
        // The data source must be a ParcelFileDescriptor; any other object, or null, makes the
        // cast throw.
        extractor.setDataSource((dataSource as ParcelFileDescriptor).fileDescriptor)
    }

    override fun create(): Any =
        try {
            // SHA-256 is a digest every Java platform must provide, so the checked exception is
            // rethrown unchecked instead of being handled.
            DigestHolder(MessageDigest.getInstance("SHA-256"))
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        }

    override fun clearMemory() = Unit

    override fun trimMemory(level: Int) = Unit

    override fun onOpenSubMenu(
        subMenu: MenuModel,
    ): Boolean = false

    override fun onObtainBounds() = Unit

    override fun initializeRetriever(
        retriever: MediaMetadataRetriever,
        dataSource: Any?,
    ) {
        retriever.setDataSource((dataSource as ParcelFileDescriptor).fileDescriptor)
    }

    override fun construct(): Any =
        when (kind) {
            // Kind 5 yields an empty ArrayList; every other kind yields an empty LinkedHashMap,
            // which keeps insertion order.
            5 -> ArrayList<Any?>()
            else -> LinkedHashMap<Any?, Any?>()
        }

    fun createRequestManager(
        b: com.bumptech.glide.Glide,
        h: com.bumptech.glide.manager.Lifecycle,
        n: com.bumptech.glide.manager.RequestManagerTreeNode,
        context: Context,
    ): com.bumptech.glide.RequestManager =
        when (kind) {
            // Kind 7 gets GlideRequestManager and any other kind gets the stock Glide
            // RequestManager, both built from the same four arguments.
            7 -> GlideRequestManager(b, h, n, context)
            else -> com.bumptech.glide.RequestManager(b, h, n, context)
        }

    fun findPlugin(elementType: String): Any? {
        try {
            // Locator config is stored under list_locator_ followed by the element type, with an
            // empty JSONObject as the default when nothing is stored.
            val locatorJson =
                (
                    ConfigStore
                        .instance
                        .getJsonObject("list_locator_$elementType", JSONObject())
                )
            // The stored object's t field must equal the requested type before it is turned into a
            // locator and loaded. Otherwise, or when anything throws, null is returned.
            if (locatorJson.optString("t", "") == elementType) {
                val locator = PluginLocator.fromJson(locatorJson)
                val loaderInstance = loadPlugin(locator)
                return loaderInstance
            }
        } catch (t: Throwable) {
            EdgeToEdgeHelper.error("PluginLoader", t)
        }
        return null
    }

    /**
     * Synchronized on this helper, so two calls through the same instance cannot both build a
     * database for one owner. Callers holding different helpers are handled by putIfAbsent below.
     */
    @Synchronized
    fun getDatabase(
        context: Context,
        ownerHash: String,
    ): ChatCacheDatabase {
        val cache = ChatCacheDatabase.INSTANCES
        var instance = cache[ownerHash]
        if (instance != null) return instance
        // The SQLCipher native library has to be loaded before the open helper factory opens any
        // encrypted file.
        System.loadLibrary("sqlcipher")
        Logger.setTarget(NoopTarget())
        val keyManager = ChatCacheKeys(context.applicationContext)
        // Each owner hash gets its own key, loaded or created by ChatCacheKeys, and its own
        // database file named with that hash, so owners never share a file or a passphrase.
        val passphrase = keyManager.loadOrCreateKey(ownerHash)
        val factory = SupportOpenHelperFactory(passphrase)
        val builder = ViewFinder.newBuilder(context.applicationContext, "qinghuan-chat-$ownerHash.db")
        builder.openHelperFactory = factory
        builder.addMigrations(
            ChatCacheDatabase.MIGRATION_INIT,
            ChatCacheDatabase.MIGRATION_V1,
            ChatCacheDatabase.MIGRATION_V2,
            ChatCacheDatabase.MIGRATION_V3,
            ChatCacheDatabase.MIGRATION_V4,
        )
        instance = builder.build() as ChatCacheDatabase
        val existing = cache.putIfAbsent(ownerHash, instance)
        // If another caller stored an instance first, that one is returned and the instance just
        // built is not used.
        return existing ?: instance
    }

    companion object {
        // Binary search over the newline-separated, sorted suffix list in labels.
        @JvmStatic
        fun findSuffix(
            labels: ByteArray,
            extractionRule: Array<ByteArray>,
            labelIndex: Int,
        ): String? {
            // Labels must end with a newline, because the forward scan for an entry's end has no
            // bounds check. Example: with labels com\nnet\norg\n (12 bytes) and rule [net] from
            // index 0, mid 6 lands on t and steps back to the newline at 3. The entry runs from 4
            // to 7, all three bytes match, nothing is left on either side, and net is returned.
            var low = 0
            var high = labels.size
            while (low < high) {
                var mid = (low + high) / 2
                // Steps back from the midpoint to the newline before it, or to -1, so an entry
                // always starts at a line boundary.
                while (mid > -1 && labels[mid] != '\n'.code.toByte()) {
                    mid--
                }
                val publicSuffixStart = mid + 1
                // Starts at 1, so each entry is taken to hold at least one byte before its
                // newline.
                var publicSuffixLimit = 1
                while (labels[publicSuffixStart + publicSuffixLimit] != '\n'.code.toByte()) {
                    publicSuffixLimit++
                }
                publicSuffixLimit += publicSuffixStart
                val publicSuffixLength = publicSuffixLimit - publicSuffixStart
                var compareResult: Int
                var publicSuffixOffset = 0
                var labelByteIndex = 0
                var expectDot = false
                var ruleIndex = labelIndex
                // Compares the rule labels from labelIndex, joined by dots, byte by byte as
                // unsigned values against the entry. It stops at the first difference, at the
                // entry's end, or when the last label is used up.
                while (true) {
                    val expectedByte: Int
                    if (expectDot) {
                        expectedByte = '.'.code
                        expectDot = false
                    } else {
                        expectedByte = extractionRule[ruleIndex][labelByteIndex].toInt() and 0xff
                    }
                    val actualByte = labels[publicSuffixStart + publicSuffixOffset].toInt() and 0xff
                    compareResult = expectedByte - actualByte
                    if (compareResult != 0) break
                    publicSuffixOffset++
                    labelByteIndex++
                    if (publicSuffixOffset == publicSuffixLength) break
                    if (extractionRule[ruleIndex].size == labelByteIndex) {
                        if (ruleIndex == extractionRule.size - 1) break
                        ruleIndex++
                        labelByteIndex = -1
                        expectDot = true
                    }
                }

                // A rule that sorts before the entry moves the search to the lower half; one that
                // sorts after moves low past this entry's newline.
                if (compareResult < 0) {
                    high = mid
                } else if (compareResult > 0) {
                    low = publicSuffixLimit + 1
                } else {
                    // All bytes matched until one side ended. The shorter side is a prefix and
                    // sorts first, so only equal remaining counts mean a full match. Remaining
                    // rule bytes are counted without the dots between labels.
                    val remainingBytes = publicSuffixLength - publicSuffixOffset
                    var remainingExpectation = extractionRule[ruleIndex].size - labelByteIndex
                    val nextRuleIndex = ruleIndex + 1
                    for (index in nextRuleIndex until extractionRule.size) {
                        remainingExpectation += extractionRule[index].size
                    }

                    if (remainingExpectation < remainingBytes) {
                        high = mid
                    } else if (remainingExpectation > remainingBytes) {
                        low = publicSuffixLimit + 1
                    } else {
                        return String(labels, publicSuffixStart, publicSuffixLength, Charsets.UTF_8)
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun encodeUtf8(s: String): MultipartType {
            // The source string is kept on the segment next to its bytes.
            val byteArray = s.toByteArray(Charsets.UTF_8)
            val segment = MultipartType(byteArray)
            segment.utf8 = s
            return segment
        }

        @JvmStatic
        fun createLine(
            x1: Float,
            y1: Float,
            x2: Float,
            y2: Float,
        ): Path {
            val path = Path()
            path.moveTo(x1, y1)
            path.lineTo(x2, y2)
            return path
        }

        @JvmStatic
        fun closeDatabase(ownerHash: String) {
            // Removing the entry from INSTANCES first means a later getDatabase builds a new
            // instance instead of returning the one being closed.
            val db = ChatCacheDatabase.INSTANCES.remove(ownerHash)
            if (db != null) {
                val session = db.session
                synchronized(session) {
                    // The compareAndSet under the session lock lets only the first caller go on to
                    // close; any later caller for the same session returns at once.
                    if (!(session.closed as AtomicBoolean).compareAndSet(false, true)) {
                        return
                    }
                }
                val activeCount = session.activeCount as AtomicInteger
                // Wait until no operation still uses the database.
                while (activeCount.get() != 0) {
                }
                (session.onClose as CloseCallback).invoke()
            }
        }

        @JvmStatic
        fun decodeHex(hex: String): MultipartType {
            // An odd length throws IllegalArgumentException with the input in the message.
            require(hex.length % 2 == 0) { "Unexpected hex string: ".plus(hex) }
            // Each output byte is the first character's digit value shifted left four bits plus
            // the second's; digit values 1 and 15 give 16 + 15 = 31.
            val result =
                ByteArray(hex.length / 2) { i ->
                    val d1 = HexDigits.decodeDigit(hex[i * 2]) shl 4
                    val d2 = HexDigits.decodeDigit(hex[i * 2 + 1])
                    (d1 + d2).toByte()
                }
            return MultipartType(result)
        }

        @JvmStatic
        fun deleteDatabaseFiles(
            context: Context,
            ownerHash: String,
        ): Boolean {
            // Closes first so that no open instance still holds the files while they are deleted.
            closeDatabase(ownerHash)
            val dbName = "qinghuan-chat-$ownerHash.db"
            val dbFile = context.getDatabasePath(dbName)
            // Counts as deleted when deleteDatabase succeeds or when the main file is already
            // absent.
            val deleted = context.deleteDatabase(dbName) || !dbFile.exists()
            val suffixes = listOf("-wal", "-shm", "-journal")
            // Each sidecar file is deleted if present, and all returns false at the first one that
            // remains.
            val filesDone =
                suffixes.all { suffix ->
                    val file = File(StringUtils.concat(dbFile.absolutePath, suffix))
                    !file.exists() || file.delete()
                }
            // True only when every step reported success and, checked again now, neither the main
            // file nor any sidecar exists.
            return deleted && filesDone && !dbFile.exists() &&
                suffixes.all { suffix ->
                    !File(StringUtils.concat(dbFile.absolutePath, suffix)).exists()
                }
        }

        @JvmStatic
        fun loadPlugin(locator: PluginLocator): Any? {
            try {
                // Returns null when the class cannot be loaded, when newInstance yields null, or
                // when anything throws. Each failure is logged under PluginLoader.
                val loader = PluginClasses.loadClass(locator)
                if (loader != null) {
                    val loaderInstance = loader.newInstance()
                    if (loaderInstance != null) {
                        EdgeToEdgeHelper.info("PluginLoader", "loader class ${loaderInstance.javaClass.name}")
                        return loaderInstance
                    }
                } else {
                    EdgeToEdgeHelper.info("PluginLoader", "loader class fail:${locator.name}")
                }
            } catch (t: Throwable) {
                EdgeToEdgeHelper.error("PluginLoader", t)
            }
            return null
        }
    }
}
