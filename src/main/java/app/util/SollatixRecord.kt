package app.util

import android.content.Context
import java.util.UUID

/** The device's own id, made once and kept in the app's preferences. */
class SollatixRecord(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("qinghuan_device_record_v1", Context.MODE_PRIVATE)

    var cachedId: String? = null

    /** Reads the stored id, if any. */
    fun initialize() {
        cachedId = prefs.getString("id", null)?.takeIf { it.isNotBlank() }
    }

    /** Makes a new id, stores it and keeps it as [cachedId]. */
    fun generateId(): String {
        val id = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString("id", id).apply()
        cachedId = id
        return id
    }

    companion object {
        var instance: SollatixRecord? = null
        val instanceLock = Any()
    }
}
