package app.qinghuan.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Base64
import account.storage.KeystoreAesCipher
import app.auth.AuthSessionStore
import app.qrcode.QrCodeRenderer
import com.bumptech.glide.signature.ObjectKey
import com.obdavio.qinghuan.network.AuthUser

/**
 * Small helpers the app shares (merged into one class): Glide cache keys of remote images, the
 * pending avatar review mirror, the invitation poster, the call-recovery payload cipher and Base64.
 */
object ShareHelper {
    /** Payload and IV of an encrypted call-recovery record, both Base64. */
    class EncryptedPayload(val payload: String, val iv: String)

    private const val RECOVERY_PURPOSE = "call_recovery"
    private const val RECOVERY_MAX_BYTES = 64 * 1024

    /** A cache signature that changes with the category, the URL and the version. */
    @JvmStatic
    fun buildCacheKey(context: Context, category: String, url: String, version: String): ObjectKey =
        ObjectKey("$category|${url.trim()}|$version")

    @JvmStatic
    fun getCurrentUserId(context: Context): Long? = AuthSessionStore(context).currentUserId()

    @JvmStatic
    fun avatarReviewKey(userId: Long): String = "${userId}_url"

    /** Keeps "profile_avatar_review_v1" in step with the user: the pending avatar while it is reviewed. */
    @JvmStatic
    fun syncAvatarReviewStatus(context: Context, user: AuthUser) {
        if (user.id <= 0L) return
        val prefs = context.applicationContext.getSharedPreferences("profile_avatar_review_v1", Context.MODE_PRIVATE)
        val pending = user.pendingAvatar.trim()
        if (user.avatarReviewStatus == "pending" && pending.isNotEmpty()) {
            prefs.edit().putString(avatarReviewKey(user.id), pending).apply()
        } else {
            prefs.edit().remove(avatarReviewKey(user.id)).apply()
        }
    }

    /** The poster: title, the invite code and the QR code of the share link on a light card. */
    @JvmStatic
    fun createSharePoster(context: Context, inviteCode: String, shareUrl: String): Bitmap {
        val width = 1080
        val height = 1600
        val poster = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(poster)
        canvas.drawColor(Color.parseColor("#FDE7F0"))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#D92F79")
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            textSize = 96f
        }
        canvas.drawText("清欢", width / 2f, 260f, paint)
        paint.color = Color.parseColor("#302832")
        paint.textSize = 52f
        canvas.drawText("邀请码 $inviteCode", width / 2f, 420f, paint)
        val qr = QrCodeRenderer.create(640, shareUrl)
        canvas.drawBitmap(qr, (width - qr.width) / 2f, 540f, null)
        paint.typeface = Typeface.DEFAULT
        paint.textSize = 40f
        paint.color = Color.parseColor("#817883")
        canvas.drawText("扫码下载，填写邀请码一起来玩", width / 2f, 1300f, paint)
        return poster
    }

    @JvmStatic
    fun encryptPayload(scopeHash: String, secret: String): EncryptedPayload {
        val envelope = KeystoreAesCipher.encrypt(RECOVERY_PURPOSE, scopeHash, aad(scopeHash), secret.toByteArray(Charsets.UTF_8))
        return EncryptedPayload(envelope.payload, envelope.initializationVector)
    }

    @JvmStatic
    fun decryptPayload(scopeHash: String, payload: String, iv: String): String =
        String(KeystoreAesCipher.decrypt(RECOVERY_PURPOSE, scopeHash, aad(scopeHash), payload, iv, RECOVERY_MAX_BYTES), Charsets.UTF_8)

    private fun aad(scopeHash: String): ByteArray = "qinghuan_realtime_call_recovery_v1|$scopeHash".toByteArray(Charsets.UTF_8)

    @JvmStatic
    fun base64EncodeToString(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
