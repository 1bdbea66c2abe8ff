// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/call/AppHelper.kt only; plain behaviour.
package z1

interface a_2 {
    fun a(item: Any?, position: Int, offset: Int, count: Int)
}
