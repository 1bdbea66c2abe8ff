// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package settings

/** The current collection settings. */
class SettingsHolder(@JvmField val ratio: Float, @JvmField val limit: Int) {
    companion object {
        @JvmField var current: SettingsHolder? = null
    }
}
