/*
 * A grab-bag of helpers on an abstract typeface-building base class and its companion object.
 * Subclasses supply n and m to build a Typeface from font infos or a font family. o and p copy a
 * stream or raw resource into a temp file, load it, then delete it, and r picks the closest font.
 * The companion keeps the state of one floating call button (a, g, h), which x builds or reuses
 * and h positions. It also has static helpers for a device identifier, password-based AES over hex
 * strings (g and i built on j, k, e, l), an update-archive signer check (t over w), a blocking
 * database runner (u) and lenient number parsing.
 */
package com.bumptech.glide

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.emoji2.text.n_2
import app.auth.CryptoUtil
import app.call2.CallMode
import checks.DeviceConstants
import codec.AmountFormatter
import com.obdavio.qinghuan.R
import coroutines.CoroutineBuilders
import app.tasks.SuspendDatabase
import app.tasks.TransactionContextElement
import app.device.AppHelper
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry as FontFamily
import payment.AlipayRequest
import payment.RequestIdentity
import androidx.core.provider.FontsContractCompat.FontInfo
import runner.TransactionRunnable
import app.util3.AppUtils
import app.util3.ChatNavigator
import style.FontStyleExtractor
import system.CallMatcher
import prefs.StringFormatter
import app.feed.TouchHandler
import transaction.TransactionBlock
import app.update.UpdatePackageArchiveIdentity
import app.util.CommonUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKeyFactory
import javax.crypto.ShortBufferException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.EmptyCoroutineContext

abstract class c_2 {

    init {
        ConcurrentHashMap<Any, Any>()
    }

    abstract fun n(
        context: Context,
        fonts: Array<FontInfo>,
        style: Int
    ): Typeface?

    abstract fun m(
        context: Context,
        family: FontFamily,
        resources: Resources,
        style: Int
    ): Typeface?

    open fun o(context: Context, stream: InputStream): Typeface? {
        // When no temp file can be obtained the method returns null before reading the stream at
        // all.
        var file: File? = d_2.createTempFile(context) ?: return null
        try {
            var typeface: Typeface?
            if (!d_2.copyStreamToFile(file!!, stream)) {
                typeface = null
            } else {
                typeface = Typeface.createFromFile(file!!.path)
            }
            return typeface
        } catch (e: RuntimeException) {
            return null
        } finally {
            // Deletion runs on every exit path, after createFromFile has returned, so no temp file
            // is left behind whether loading succeeded or not.
            file!!.delete()
        }
    }

    open fun p(
        context: Context,
        resources: Resources,
        resourceId: Int,
        `package`: String?,
        style: Int
    ): Typeface? {
        // Same flow as o, except the bytes come from the raw resource resourceId instead of a
        // caller-supplied stream.
        val tmpFile: File? = d_2.createTempFile(context) ?: return null
        try {
            return if (d_2.copyRawResource(tmpFile!!, resources, resourceId)) {
                Typeface.createFromFile(tmpFile!!.path)
            } else {
                null
            }
        } catch (e: RuntimeException) {
            return null
        } finally {
            tmpFile!!.delete()
        }
    }

    // Picks the font whose weight and italic flag are closest to the requested style.
    open fun r(fonts: Array<FontInfo>, style: Int): FontInfo? {
        FontStyleExtractor(1)
        // Bit 1 of style is the bold flag (Typeface.BOLD) and selects weight 700, otherwise 400;
        // bit 2 is Typeface.ITALIC.
        val weight = if ((style and 1) == 0) 400 else 700
        val italic = (style and 2) != 0
        var best: FontInfo? = null
        var bestScore = Int.MAX_VALUE
        for (font in fonts) {
            // Weight distance counts double and an italic mismatch adds only 1, so weight
            // dominates. For bold non-italic (700), a 700 italic font scores 1 and a 400 regular
            // font scores 600. Because the comparison is strict, ties keep the earlier font, and
            // an empty array returns null.
            val score = Math.abs(font.weight - weight) * 2 + (if (font.isItalic == italic) 0 else 1)
            if (best == null || bestScore > score) {
                best = font
                bestScore = score
            }
        }
        return best
    }

    companion object {

        /**
         * The one floating call view shared by every call to x; it is tied to the activity that
         * created it and is replaced when x runs for another activity.
         */
        @JvmField
        var a: FrameLayout? = null
        @JvmField
        var b = 0f
        @JvmField
        var c = 0f
        @JvmField
        var d = 0f
        @JvmField
        var e = 0f
        @JvmField
        var f = false
        /**
         * g and h are the saved x and y of the floating view in root pixels; null makes h place
         * the view at its default spot. Both are cleared whenever the view is rebuilt for a new
         * activity.
         */
        @JvmField
        var g: Float? = null
        @JvmField
        var h: Float? = null

        /**
         * Shows the floating call shortcut on top of the activity's decor view and returns
         * silently if that decor view is not a ViewGroup.
         */
        @JvmStatic
        fun x(activity: Activity, mode: CallMode, onRestore: () -> Unit) {
            val root = activity.window.decorView as? ViewGroup ?: return
            // A cached view from another context, or none at all, is detached and dropped together
            // with its saved position, so a view bound to an old activity is never re-added.
            if (a?.context != activity) {
                (a?.parent as? ViewGroup)?.removeView(a)
                a = null
                g = null
                h = null
            }
            // The child views are built once per activity: an icon, a label and two stacked dots
            // in the top corner. Later calls find the icon and label by their tags, so those tag
            // strings must match the lookups below.
            val view = a ?: FrameLayout(activity).also { view ->
                view.elevation = q(10, activity).toFloat()
                view.addView(
                    ImageView(activity).apply {
                        tag = "qinghuan_call_float_icon"
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                        setColorFilter(Color.WHITE)
                    },
                    FrameLayout.LayoutParams(q(30, activity), q(30, activity), Gravity.CENTER).apply {
                        bottomMargin = q(7, activity)
                    }
                )
                view.addView(
                    TextView(activity).apply {
                        tag = "qinghuan_call_float_label"
                        gravity = Gravity.CENTER
                        setTextColor(Color.WHITE)
                        textSize = 10f
                    },
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, q(20, activity), Gravity.BOTTOM).apply {
                        bottomMargin = q(4, activity)
                    }
                )
                view.addView(
                    View(activity).apply {
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(Color.WHITE)
                        }
                    },
                    FrameLayout.LayoutParams(q(16, activity), q(16, activity), Gravity.END or Gravity.TOP).apply {
                        topMargin = q(3, activity)
                        marginEnd = q(3, activity)
                    }
                )
                view.addView(
                    View(activity).apply {
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(Color.rgb(242, 75, 155))
                        }
                    },
                    FrameLayout.LayoutParams(q(10, activity), q(10, activity), Gravity.END or Gravity.TOP).apply {
                        topMargin = q(6, activity)
                        marginEnd = q(6, activity)
                    }
                )
                view.setOnClickListener { onRestore() }
                view.setOnTouchListener(TouchHandler(activity, 4))
                a = view
            }
            (view.parent as? ViewGroup)?.removeView(view)
            view.findViewWithTag<ImageView?>("qinghuan_call_float_icon")?.setImageResource(
                if (mode == CallMode.VIDEO) R.drawable.call_choice_icon_video else R.drawable.call_choice_icon_voice
            )
            // The background is rebuilt on every call to follow the mode. Voice gets a pink
            // circle, and video gets a dark rectangle with 18dp corners and a 2dp white stroke.
            // Any other mode gets a dark square with no stroke.
            view.background = GradientDrawable().apply {
                shape = if (mode == CallMode.VOICE) GradientDrawable.OVAL else GradientDrawable.RECTANGLE
                cornerRadius = if (mode == CallMode.VIDEO) q(18, activity).toFloat() else 0f
                setColor(Color.parseColor(if (mode == CallMode.VOICE) "#D92F79" else "#241D27"))
                if (mode == CallMode.VIDEO) setStroke(q(2, activity), Color.parseColor("#FFFFFF"))
            }
            view.findViewWithTag<TextView?>("qinghuan_call_float_label")?.text =
                if (mode == CallMode.VIDEO) "视频通话" else "语音通话"
            view.contentDescription = if (mode == CallMode.VIDEO) "返回视频通话" else "返回语音通话"
            // The float is 108×72dp for video and 66×66dp otherwise.
            val (floatWidth, floatHeight) = if (mode == CallMode.VIDEO) {
                q(108, activity) to q(72, activity)
            } else {
                q(66, activity) to q(66, activity)
            }
            root.addView(view, FrameLayout.LayoutParams(floatWidth, floatHeight, Gravity.TOP or Gravity.START))
            // Positioning is posted because root and view report width and height 0 until they
            // have been laid out.
            view.post { h(root, view) }
        }

        // Places the floating view at its saved position, or at the right edge, kept inside the root.
        @JvmStatic
        fun h(root: ViewGroup, view: View) {
            // Example at density 3 with a 1080×2000 px root and a 198 px square view: the margin
            // is 36, maxX is 846 and maxY is 1766. With no saved position x becomes 846 and y
            // becomes 640.
            val floatMargin = q(12, view.context).toFloat()
            // coerceAtLeast keeps the upper bound at or above the margin when the view is larger
            // than the root, so coerceIn never gets a minimum above its maximum.
            val maxX = (root.width - view.width - floatMargin).coerceAtLeast(floatMargin)
            val maxY = (root.height - view.height - floatMargin).coerceAtLeast(floatMargin)
            view.x = (g ?: maxX).coerceIn(floatMargin, maxX)
            view.y = (h ?: root.height * 0.32f).coerceIn(floatMargin, maxY)
        }

        @JvmStatic
        fun q(dp: Int, context: Context): Int =
            (dp * context.resources.displayMetrics.density).toInt()

        @JvmStatic
        fun f(): String? {
            // Tries two system properties first, then a reflective static call. Any reflection
            // failure is swallowed and leaves the value empty.
            var uuid: String? = CallMatcher.getSystemProperty("ro.aliyun.clouduuid")
            if (TextUtils.isEmpty(uuid)) {
                uuid = CallMatcher.getSystemProperty("ro.sys.aliyun.clouduuid")
            }
            if (TextUtils.isEmpty(uuid)) {
                uuid = ""
                try {
                    val cls = Class.forName("com.yunos.baseservice.clouduuid.CloudUUID")
                    uuid = cls.getMethod("getCloudUUID").invoke(null) as String?
                } catch (e: Exception) {
                }
            }
            if (DeviceConstants.isEmpty(uuid)) {
                // The fallback packs four ints into 16 bytes: seconds since the epoch, the low 32
                // bits of nanoTime and two random ints, each written as four bytes at offsets 0,
                // 4, 8 and 12. The result is then encoded. It changes on every call, and nothing
                // here stores it.
                val timestamp = (System.currentTimeMillis() / 1000L).toInt()
                val machineId = System.nanoTime().toInt()
                val processId = Random().nextInt()
                val sequence = Random().nextInt()

                val timestampBytes = CommonUtils.intToBytesBigEndian(timestamp)
                val machineIdBytes = CommonUtils.intToBytesBigEndian(machineId)
                val processIdBytes = CommonUtils.intToBytesBigEndian(processId)
                val sequenceBytes = CommonUtils.intToBytesBigEndian(sequence)
                val data = ByteArray(16)

                System.arraycopy(timestampBytes, 0, data, 0, 4)
                System.arraycopy(machineIdBytes, 0, data, 4, 4)
                System.arraycopy(processIdBytes, 0, data, 8, 4)
                System.arraycopy(sequenceBytes, 0, data, 12, 4)

                uuid = AmountFormatter.encode(data)
            }
            return uuid
        }

        @JvmStatic
        fun d(cipher: Cipher, s: String?): ByteArray {
            val random = SecureRandom()
            val blockSize = cipher.blockSize
            // A null or empty s falls back to the string form of a random double as the seed.
            val seed: String = if (TextUtils.isEmpty(s)) random.nextDouble().toString() else s!!
            val size = blockSize * 2
            val bytes = ByteArray(size)
            val iv = ByteArray(blockSize)
            random.nextBytes(iv)
            for (index in 1 until size) {
                // Seed characters are reused cyclically through index % seed.length, and each is
                // masked to 7 bits.
                val b = (seed.codePointAt(index % seed.length) and 0x7f).toByte()
                bytes[index] = b
                if (index >= blockSize) {
                    bytes[index] = (bytes[0].toInt() and b.toInt()).toByte()
                }
            }
            System.arraycopy(bytes, blockSize, iv, 0, blockSize)
            return iv
        }

        // AES/CBC with a password-derived key; the output is the salt followed by the ciphertext, hex encoded.
        @JvmStatic
        fun g(key: String, plain: String): String? {
            return try {
                // j draws a fresh salt on every call, so encrypting the same text twice gives
                // different output. i recovers the salt from the first 16 bytes instead of using
                // its own.
                val encrypted = e(j(key), plain.toByteArray(), k())
                    ?: byteArrayOf()
                val hex = StringBuffer(encrypted.size * 2)
                for (b in encrypted) {
                    // Each byte becomes two uppercase hex digits. For 0xA7 (-89 as a signed byte),
                    // shr 4 gives -6, and masking with 0x0F gives 10, which is 'A'; the low nibble
                    // 7 gives '7'.
                    hex.append("0123456789ABCDEF"[(b.toInt() shr 4) and 0x0F])
                    hex.append("0123456789ABCDEF"[b.toInt() and 0x0F])
                }
                hex.toString()
            } catch (e: Exception) {
                null
            }
        }

        @JvmStatic
        fun i(key: String, hex: String): String? {
            return try {
                val keySpec = j(key)
                // An odd-length input silently drops its last character, because only length/2
                // bytes are parsed. "A7" parses to 167, which toByte turns into -89.
                val bytes = ByteArray(hex.length / 2)
                for (i in bytes.indices) {
                    bytes[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
                }
                val decrypted = l(keySpec, bytes, k()) ?: throw Exception()
                val result = String(decrypted)
                // Bytes are signed, so bytes of non-ASCII characters are negative and pass. ASCII
                // control bytes 0 to 31 and 127 make the whole result null, which rejects
                // decrypted garbage that contains them.
                for (b in result.toByteArray()) {
                    if ((b in 0..31) || b.toInt() > 126) return null
                }
                result
            } catch (e: Exception) {
                null
            }
        }

        @JvmStatic
        @Throws(UnsupportedEncodingException::class, ClassNotFoundException::class,
            IllegalAccessException::class, InstantiationException::class,
            NoSuchMethodException::class, InvocationTargetException::class)
        /**
         * Creates a generator class by name through reflection, calls its nextBytes(ByteArray) to
         * fill a 16-byte salt, and wraps the password with 10 iterations and a 128-bit key length.
         */
        fun j(password: String): PBEKeySpec {
            val cls = Class.forName(String(AmountFormatter.decode("")))
            val random = cls.newInstance()
            val salt = ByteArray(16)
            val method = cls.getMethod("nextBytes", salt.javaClass)
            method.isAccessible = true
            method.invoke(random, salt)
            return PBEKeySpec(password.toCharArray(), salt, 10, 128)
        }

        // Fixed IV shared by g and i.
        @JvmStatic
        fun k(): ByteArray? {
            // Takes every other character of a constant (indices 0, 2, …, 46, so 24 characters)
            // and decodes it. Any exception yields null, and IvParameterSpec then throws in e or
            // l, which g and i turn into null.
            return try {
                val s = buildString {
                    for (i in 0 until 48 step 2) {
                        append("".get(i))
                    }
                }
                AmountFormatter.decode(s)
            } catch (e: Exception) {
                null
            }
        }

        @JvmStatic
        @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            NoSuchAlgorithmException::class, InvalidKeySpecException::class,
            BadPaddingException::class, IllegalBlockSizeException::class,
            NoSuchPaddingException::class, ShortBufferException::class)
        fun e(
            keySpec: PBEKeySpec,
            plain: ByteArray,
            iv: ByteArray?
        ): ByteArray {
            // This algorithm name has to match the one in l, or encryption and decryption would
            // derive different keys from the same password and salt.
            val skf = SecretKeyFactory.getInstance("")
            val sk = skf.generateSecret(keySpec)
            val encoded = sk.encoded
            val sks = SecretKeySpec(encoded, "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, sks, IvParameterSpec(iv))

            val salt = keySpec.salt
            // The output is the salt followed by the ciphertext. With a 16-byte salt and 20 bytes
            // of plaintext, PKCS5 padding gives 32 bytes of ciphertext, so the buffer holds 48
            // bytes.
            val outBuffer = ByteBuffer.allocate(salt.size + cipher.getOutputSize(plain.size))
            outBuffer.put(salt)
            // After the salt is put, the buffer position is 16, so doFinal writes the ciphertext
            // right after the salt.
            cipher.doFinal(ByteBuffer.wrap(plain), outBuffer)
            return outBuffer.array()
        }

        @JvmStatic
        @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            NoSuchAlgorithmException::class, InvalidKeySpecException::class,
            BadPaddingException::class, IllegalBlockSizeException::class,
            NoSuchPaddingException::class)
        fun l(
            keySpec: PBEKeySpec,
            data: ByteArray,
            iv: ByteArray?
        ): ByteArray? {
            // Input of 16 bytes or fewer has no ciphertext after the salt. The null result makes i
            // throw internally and return null.
            if (data.size <= 16) return null

            // The first 16 bytes of the data are the salt written by e.
            val derivedKeySpec = PBEKeySpec(
                keySpec.password,
                data.copyOf(16),
                10,
                128
            )
            val skf = SecretKeyFactory.getInstance("")
            val sk = skf.generateSecret(derivedKeySpec)
            val sks = SecretKeySpec(sk.encoded, "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, sks, IvParameterSpec(iv))
            // Decryption starts at offset 16 to skip the salt; a wrong password usually fails the
            // padding check with BadPaddingException.
            return cipher.doFinal(data, 16, data.size - 16)
        }

        @JvmStatic
        fun a(): String {
            // Takes every fourth character of a constant, at indices 0, 4, …, 56, which gives 15
            // characters.
            return buildString {
                for (i in 0 until 58 step 4) {
                    append("".get(i))
                }
            }
        }

        @JvmStatic
        fun t(context: Context, file: File): Boolean {
            // True only when the archive parses with exactly one signer, its package name equals
            // this app's, its version code is positive, and both signer digests are 64 lowercase
            // hex characters and equal. Any failure reading the installed signer returns false.
            val archive = w(context, file) ?: return false
            val current = runCatching { CryptoUtil.installedSignerSha256(context) }.getOrNull() ?: return false
            val expectedPackage = context.applicationContext.packageName
            return expectedPackage.isNotBlank() &&
                archive.packageName == expectedPackage &&
                archive.versionCode > 0 &&
                StringFormatter.matches("[0-9a-f]{64}", archive.signerSha256) &&
                StringFormatter.matches("[0-9a-f]{64}", current) &&
                MessageDigest.isEqual(
                    archive.signerSha256.toByteArray(StandardCharsets.US_ASCII),
                    current.toByteArray(StandardCharsets.US_ASCII)
                )
        }

        @JvmStatic
        fun w(context: Context, file: File): UpdatePackageArchiveIdentity? {
            // Returns null for a missing or unreadable file, an archive the package manager cannot
            // parse, or a signer count other than one.
            if (!file.isFile || !file.canRead()) return null
            // API 28 and later read signingInfo, which requires GET_SIGNING_CERTIFICATES; older
            // releases use the deprecated signatures field.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
            val packageInfo = context.applicationContext.packageManager
                .getPackageArchiveInfo(file.absolutePath, flags) ?: return null
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.signingInfo?.apkContentsSigners.orEmpty()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures.orEmpty()
            }
            // Archives with several signers or none are rejected, so the single() call below
            // always has exactly one element.
            if (signatures.size != 1) return null
            // The hex encoding is lowercase and two digits per byte, so SHA-256 gives the 64
            // characters that t's pattern requires.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(signatures.single().toByteArray())
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
            @Suppress("DEPRECATION")
            val versionCode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
                else packageInfo.versionCode.toLong()
            return UpdatePackageArchiveIdentity(
                versionCode,
                packageInfo.packageName.orEmpty(),
                packageInfo.versionName.orEmpty(),
                digest
            )
        }

        // Runs the block on the database while blocking the calling thread.
        @JvmStatic
        fun u(
            db: SuspendDatabase,
            readOnly: Boolean,
            inTransaction: Boolean,
            block: Function1<*, *>
        ): Any? {
            val allowMainThread = db.allowMainThreadQueries
            val transactionContext = db.transactionContext
            // Calling from the main thread throws unless the database explicitly allows
            // main-thread queries.
            if (!allowMainThread && Looper.getMainLooper().thread === Thread.currentThread()) {
                throw IllegalStateException("Cannot access database on the main thread since it may potentially lock the UI for a long period of time.")
            }
            // In compatibility mode, a thread whose stored context still holds the element of a
            // suspending transaction is refused unless the database itself reports an open
            // transaction.
            if (db.inCompatibilityMode() && !db.inTransaction()) {
                if (transactionContext.get()?.get(TransactionContextElement.Key) != null) {
                    throw IllegalStateException("Cannot access database on a different coroutine context inherited from a suspending transaction.")
                }
            }
            // The thread's stored transaction context is reused when present, so the block runs
            // inside that transaction; otherwise the context is empty.
            val context = transactionContext.get() ?: EmptyCoroutineContext
            val transactionBlock = TransactionBlock(
                context,
                db,
                inTransaction,
                readOnly,
                block,
                null
            )
            // Clears the calling thread's interrupt status before it blocks.
            Thread.interrupted()
            return CoroutineBuilders.runBlocking(EmptyCoroutineContext, TransactionRunnable(transactionBlock, null))
        }

        @JvmStatic
        fun v(method: String): Boolean =
            method != "GET" && method != "HEAD"

        @JvmStatic
        fun s(accountId: Long): String {
            // Zero or negative ids throw IllegalArgumentException before any hashing is done.
            require(accountId > 0) { "A signed-in account is required" }
            // The id is hashed with a fixed prefix and the first 16 digest bytes are kept as 32
            // lowercase hex characters, so the same id always maps to the same string.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("qinghuan-account-v1:$accountId".toByteArray(Charsets.UTF_8))
            return digest.copyOf(16).joinToString("") { "%02x".format(it) }
        }

        @JvmStatic
        fun A(value: Any?): Long {
            return try {
                when (value) {
                    null -> 0L
                    else -> {
                        val str = value.toString().trim()
                        // Everything from the last dot onward is cut off, so "12.7" gives 12 and
                        // 3.0E10 (text "3.0E10") gives 3. "1.2.3" becomes "1.2", which fails to
                        // parse and gives 0.
                        if (str.contains(".")) {
                            str.substring(0, str.lastIndexOf(".")).toLong()
                        } else {
                            str.toLong()
                        }
                    }
                }
            } catch (e: Exception) {
                0L
            }
        }

        @JvmStatic
        fun z(value: Any?): Int {
            return try {
                when (value) {
                    null -> 0
                    else -> {
                        val str = value.toString().trim()
                        if (str.contains(".")) {
                            str.substring(0, str.lastIndexOf(".")).toInt()
                        } else {
                            str.toInt()
                        }
                    }
                }
            } catch (e: Exception) {
                0
            }
        }

        @JvmStatic
        fun y(value: String?): Double {
            return try {
                // A null input becomes the text "null", which fails to parse and gives 0.0; "1e3"
                // gives 1000.0.
                value.toString().trim().toDouble()
            } catch (e: Exception) {
                0.0
            }
        }

        @JvmStatic
        fun B(value: Number?): String {
            return try {
                // Null becomes an empty string; otherwise the number's own toString is returned.
                value?.toString() ?: ""
            } catch (e: Exception) {
                ""
            }
        }

        @JvmStatic
        fun b(dir: String, fileName: String): String? {
            val builder = StringBuilder()
            var reader: BufferedReader? = null
            try {
                val file = File(dir, fileName)
                if (!file.exists()) {
                    return null
                }
                val fis = FileInputStream(file)
                reader = BufferedReader(InputStreamReader(fis, "UTF-8"))
                var line: String?
                while ((reader.readLine().also { line = it }) != null) {
                    builder.append(line)
                }
            } catch (e: IOException) {

            } finally {
                try {
                    // Closing the reader also closes the underlying stream, and a failure while
                    // closing is ignored so the content read so far is still returned.
                    reader?.close()
                } catch (e: Throwable) {
                }
            }
            return builder.toString()
        }

        @JvmStatic
        fun c(): AlipayRequest? {
            return try {
                val timestamp = System.currentTimeMillis()
                val requestIdentity = RequestIdentity(
                    n_2.b().c()
                )

                val context = n_2.b().a
                // The preference read is done while holding the AppUtils class lock.
                val seq = synchronized(AppUtils::class.java) {
                    ChatNavigator.getLong(context, "alipay_cashier_ap_seq_v")
                }

                // Narrowing to Short keeps the low 16 bits, so a stored 70000 becomes 4464.
                val seqShort = seq.toInt().toShort()
                AlipayRequest.create(
                    "",
                    timestamp,
                    requestIdentity,
                    seqShort,
                    AppHelper(16)
                )
            } catch (e: Exception) {
                try {
                    AlipayRequest.create(
                        "",
                        0L,
                        RequestIdentity(""),
                        0.toShort(),
                        AppHelper(16)
                    )
                } catch (e1: Exception) {
                    null
                }
            }
        }
    }

}
