/*
 * Forwards child view lookups and gender badge binding to other ViewFinder objects, and writes
 * debug and error logs; findChildViewById and findChild give the same result.
 */
package app.view

import android.util.Log
import android.view.View
import android.widget.TextView

object ViewFinder {
    @JvmStatic
    fun findChildViewById(root: View, id: Int): View? = views.ViewFinder.findChildViewById(root, id)

    @JvmStatic
    fun findChild(root: View, id: Int): View? = views.ViewFinder.findChildViewById(root, id)

    @JvmStatic
    fun bindGenderBadge(badge: TextView, gender: String?) = widgets.ViewFinder.bindGenderBadge(badge, gender)

    @JvmStatic
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun logError(error: Throwable) {
        // Every error goes under the fixed tag Qinghuan, with its stack trace.
        Log.e("Qinghuan", error.message, error)
    }
}
