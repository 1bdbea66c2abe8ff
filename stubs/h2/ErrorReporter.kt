// Stands for obfuscated internals of the Alipay SDK, which no registry serves.
// Written from the calls in app/util2/AppHelper.kt and app/util2/AppUtils.kt only; plain behaviour.
package h2

object ErrorReporter {
    /** Error report: nothing is sent. */
    @JvmStatic
    fun report(error: Throwable) {}
}
