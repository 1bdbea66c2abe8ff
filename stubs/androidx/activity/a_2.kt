// Stands for androidx.activity's BackEventCompat.Api34Impl (obfuscated name androidx.activity.a_2): reads the
// platform BackEvent's fields. activity 1.6.0 on the class path predates it.
package androidx.activity

import android.window.BackEvent

class a_2 {
    fun b(backEvent: BackEvent): Float = backEvent.progress

    fun c(backEvent: BackEvent): Int = backEvent.swipeEdge

    fun d(backEvent: BackEvent): Float = backEvent.touchX

    fun e(backEvent: BackEvent): Float = backEvent.touchY

    companion object {
        @JvmField
        val a = a_2()
    }
}
