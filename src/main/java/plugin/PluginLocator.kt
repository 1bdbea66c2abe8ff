package plugin

import org.json.JSONObject

/** Where a plugin of one element type lives: its type ("t") and loader class name ("n"). */
class PluginLocator(@JvmField val type: String, @JvmField val name: String) {
    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): PluginLocator = PluginLocator(json.optString("t", ""), json.optString("n", ""))
    }
}
