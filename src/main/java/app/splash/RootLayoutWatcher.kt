/*
 * Attaches one RootAttachListener to the root view through ViewAttachHelper, at most once per
 * watcher and never while suspended.
 */
package app.splash

import android.app.Activity
import android.view.ViewGroup
import app.view.ViewAttachHelper

class RootLayoutWatcher(val activity: Activity) {

    var suspended = false
    var registered = false

    fun watchRootLayout(root: ViewGroup) {
        if (!registered && !suspended) {
            registered = true
            ViewAttachHelper.attach(
                root,
                RootAttachListener(root, this)
            )
        }
    }
}
