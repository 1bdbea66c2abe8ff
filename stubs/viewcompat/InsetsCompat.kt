// Stands for an obfuscated library-internal type that R8 merged into app/dispatch/DispatchHolder.kt
// (the real one is not public in the library on the class path). Written from the calls there only.
package viewcompat

/** Window insets: the top system-window inset and whether they are consumed. */
class InsetsCompat(private val systemWindowInsetTop: Int, @JvmField val impl: Impl) {
    class Impl(private val consumed: Boolean) {
        fun isConsumed(): Boolean = consumed
    }

    fun getSystemWindowInsetTop(): Int = systemWindowInsetTop
}
