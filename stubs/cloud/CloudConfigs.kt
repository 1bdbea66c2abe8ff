// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package cloud

import org.json.JSONObject

/** The cloud config: named JSON sections, empty unless set. */
class CloudConfigs {
    private val json = JSONObject()

    fun getJson(key: String, fallback: JSONObject): JSONObject = json.optJSONObject(key) ?: fallback

    override fun toString(): String = json.toString()

    companion object {
        @JvmStatic var current: CloudConfigs = CloudConfigs()
    }
}
