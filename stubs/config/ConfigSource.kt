// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package config

/** Source of collection settings. */
interface ConfigSource {
    fun isEnabledOrDefault(): Boolean
    fun getDelay(): Long
    fun getRetryCount(): Int
    fun getPriority(): Int
    fun isReady(): Boolean
    fun getInterval(): Float
    fun isRunning(): Boolean
    fun getLevel(): Int
    fun getMaxCount(): Int
    fun isActive(): Boolean
}
