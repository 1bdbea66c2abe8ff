package app.splash

import android.view.ViewGroup
import androidx.core.view.ViewCompat

/**
 * Run once the watched root is attached: the window insets are requested again, so the insets
 * listeners of the root and its children get the current system bar and keyboard sizes. Nothing
 * happens when the watcher was suspended meanwhile.
 */
class RootAttachListener(val root: ViewGroup, val watcher: RootLayoutWatcher) : () -> Unit {
    override fun invoke() {
        if (watcher.suspended) {
            watcher.registered = false
            return
        }
        ViewCompat.requestApplyInsets(root)
    }
}
