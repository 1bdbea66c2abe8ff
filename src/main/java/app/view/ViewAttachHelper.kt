package app.view

import android.view.View

/** Runs an action once a view is attached to a window: at once when it already is. */
object ViewAttachHelper {
    @JvmStatic
    fun attach(view: View, action: () -> Unit) {
        if (view.isAttachedToWindow) {
            action()
            return
        }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                action()
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }
}
