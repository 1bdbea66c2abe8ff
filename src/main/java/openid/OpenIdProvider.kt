package openid

import android.content.Context
import android.database.Cursor

/** The system's OpenID content provider: whether it is there, the cached id, reading its answer. */
class OpenIdProvider private constructor() {
    @JvmField
    val cache: Any = OpenIdCache("oaid")

    private var supported: Boolean? = null

    /** Whether the provider is installed; [refresh] looks again instead of using the last answer. */
    @Synchronized
    fun isSupported(context: Context, refresh: Boolean): Boolean {
        val known = supported
        if (known != null && !refresh) return known
        val found = runCatching { context.packageManager.resolveContentProvider(AUTHORITY, 0) != null }.getOrDefault(false)
        supported = found
        return found
    }

    @Synchronized
    fun resetSupport(context: Context) {
        supported = null
    }

    /** One answer of the provider. */
    class Result(@JvmField val value: String?, @JvmField val code: Int, @JvmField val expiresAt: Long)

    companion object {
        private const val AUTHORITY = "com.meizu.flyme.openidsdk"

        private val instance = OpenIdProvider()

        @JvmStatic
        fun getInstance(): OpenIdProvider = instance

        @JvmStatic
        fun parse(cursor: Cursor): Result {
            if (!cursor.moveToFirst()) return Result(null, 0, 0L)
            fun column(name: String): Int = cursor.getColumnIndex(name)
            val value = column("value").takeIf { it >= 0 }?.let { cursor.getString(it) }
            val code = column("code").takeIf { it >= 0 }?.let { cursor.getInt(it) } ?: 0
            val expiresAt = column("expired").takeIf { it >= 0 }?.let { cursor.getLong(it) } ?: 0L
            return Result(value, code, expiresAt)
        }
    }
}
