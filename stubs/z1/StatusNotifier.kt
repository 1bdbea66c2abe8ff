// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util2/AppHelper.kt only; plain behaviour.
package z1

/** Holds the one status listener. */
object StatusNotifier {
    @JvmField
    var listener: Listener? = null

    interface Listener {
        fun onStatusChanged(name: String, status: Int, code: Int, extra: Any?)
    }
}
