// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package screen

import android.app.Dialog

/** A presenter with an optional progress dialog. */
class ScreenPresenter {
    @JvmField var progress: Dialog? = null
}
