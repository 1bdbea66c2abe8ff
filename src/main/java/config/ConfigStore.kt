package config

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide configuration read by the bundled SDK helpers (switches and plugin locators). Keys
 * that were never set answer the caller's default.
 */
class ConfigStore private constructor() {
    private val values = ConcurrentHashMap<String, Any>()

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    fun getJsonObject(key: String, defaultValue: JSONObject): JSONObject = values[key] as? JSONObject ?: defaultValue

    companion object {
        @JvmField
        val instance = ConfigStore()
    }
}
