// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/call/AppHelper.kt only; plain behaviour.
package s7

interface a_2 {
    fun a(value: Any?): Boolean
}
