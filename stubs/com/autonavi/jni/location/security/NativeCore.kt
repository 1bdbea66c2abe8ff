// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package com.autonavi.jni.location.security

/** The native security core; nothing native is loaded, so each call answers with nothing. */
object NativeCore {
    @JvmStatic
    fun destroy3DMA() {
    }
}
