package app.auth

import account.storage.KeystoreAesCipher
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.obdavio.qinghuan.network.LoginDeviceInfo
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * Session encryption (through the device key store), profile completeness, device and install
 * identity, and the checks the legal page loader applies to fetched content.
 */
object CryptoUtil {
    private const val SESSION_PURPOSE = "auth_session"

    /** Fixed owner part of the session key alias: the session store is one per installation. */
    private val sessionOwnerHash: String = MessageDigest.getInstance("MD5")
        .digest("qinghuan_auth_session_v1".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    private val sessionAad = "qinghuan|$SESSION_PURPOSE|2".toByteArray(Charsets.UTF_8)

    /** The stored session is at most this large once encrypted (64 KiB of JSON plus the tag). */
    private const val MAX_SESSION_BYTES = 64 * 1024 + 16

    fun encrypt(plain: String): EncryptedValue {
        val envelope = KeystoreAesCipher.encrypt(
            SESSION_PURPOSE,
            sessionOwnerHash,
            sessionAad,
            plain.toByteArray(Charsets.UTF_8),
        )
        return EncryptedValue(envelope.payload, envelope.initializationVector)
    }

    fun decrypt(payload: String, initializationVector: String): String =
        String(
            KeystoreAesCipher.decrypt(
                SESSION_PURPOSE,
                sessionOwnerHash,
                sessionAad,
                payload,
                initializationVector,
                MAX_SESSION_BYTES,
            ),
            Charsets.UTF_8,
        )

    /** A profile is complete once it has a nickname, a gender and a birthday. */
    fun isProfileComplete(user: com.obdavio.qinghuan.network.AuthUser): Boolean =
        user.nickname.isNotBlank() &&
            user.gender.trim().lowercase(Locale.ROOT) in setOf("male", "female", "1", "2") &&
            user.birthday.isNotBlank()

    /**
     * The app-private random installation UUID. It survives logout and account switches and is
     * only renewed when the app data is cleared.
     */
    @Synchronized
    fun installationId(context: Context): String {
        val prefs = context.applicationContext
            .getSharedPreferences("qinghuan_installation_v1", Context.MODE_PRIVATE)
        prefs.getString("installation_id", null)?.takeIf { it.isNotBlank() }?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("installation_id", id).commit()
        return id
    }

    /** Sanitised device maker and model, app version and platform, with the installation id. */
    fun collectDeviceInfo(activity: Activity): LoginDeviceInfo {
        val deviceName = listOf(Build.MANUFACTURER.orEmpty(), Build.MODEL.orEmpty())
            .map { part -> part.filter { it.isLetterOrDigit() || it == ' ' || it == '-' || it == '_' }.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString(" ")
            .take(64)
            .ifBlank { "Android" }
        @Suppress("DEPRECATION")
        val versionName = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        return LoginDeviceInfo(
            installationId = installationId(activity),
            deviceName = deviceName,
            appVersion = versionName?.takeIf { it.isNotBlank() } ?: "1.1.0",
            platform = "android",
        )
    }

    /** Lowercase hex SHA-256 of the installed package's signing certificate. */
    fun installedSignerSha256(context: Context): String {
        val pm = context.packageManager
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        val signer = signatures?.singleOrNull() ?: error("expected exactly one signer")
        return MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /** Main frames must be HTML; subresources may be CSS, images or web fonts. */
    fun isAllowedMimeType(mime: String, mainFrame: Boolean): Boolean {
        val type = mime.substringBefore(';').trim().lowercase(Locale.ROOT)
        return if (mainFrame) {
            type == "text/html" || type == "application/xhtml+xml"
        } else {
            type == "text/css" || type.startsWith("image/") || type == "font/woff2" || type == "font/woff"
        }
    }

    /** Reads the whole stream, failing once it holds more than maxBytes. */
    fun readBounded(input: InputStream, maxBytes: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            total += read
            if (total > maxBytes) throw IOException("body exceeds $maxBytes bytes")
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }
}
