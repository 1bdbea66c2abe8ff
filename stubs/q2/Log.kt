// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/call/AppHelper.kt only; plain behaviour.
package q2

/** Logger: no output. */
object a_2 {
    fun p(tag: String, message: String) {}

    fun k(tag: String, error: Throwable) {}
}

/** Event recorder: no output. */
object c_2 {
    fun e(code: Int) {}
}
