// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/call/AppHelper.kt only; plain behaviour.
package la

interface f0_2 {
    fun e(value: Any?)
}
