// Stands for an obfuscated library-internal type that R8 merged into app/dispatch/DispatchHolder.kt
// (the real one is not public in the library on the class path). Written from the calls there only.
package accessibility

import android.view.View

/** An accessibility action on a view; true when handled. */
interface ViewCommand {
    fun perform(view: View): Boolean
}
