// Stands for an obfuscated library-internal type that R8 merged into app/dispatch/DispatchHolder.kt
// (the real one is not public in the library on the class path). Written from the calls there only.
package viewcompat

import android.view.View

/** Applies window insets to a view and returns what remains. */
interface ApplyInsetsListener {
    fun onApplyInsets(view: View?, insets: InsetsCompat): InsetsCompat
}
