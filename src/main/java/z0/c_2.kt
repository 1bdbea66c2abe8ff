/*
 * Holds one untyped reference in a and casts it differently per method. The three two-index
 * methods read two lists from a d_2 and compare ProfilePhotoPage items at the given positions. The
 * View and Int overrides treat a as u0_2 and measure child views together with their margins. Each
 * method works only when a holds the type it casts to, and the no-arg constructor leaves a null.
 */
package z0

import android.view.View
import android.view.ViewGroup
import sollatix.ProfilePhotoPage

class c_2 : s1_2 {
    @JvmField
    var a: Any? = null

    constructor(owner: Any?) {
        a = owner
    }

    constructor()

    /**
     * When both items are present, the result is ProfilePhotoPage equality; exactly one null
     * throws AssertionError, and two nulls count as equal.
     */
    fun a(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val diffTask = this.a as d_2
        val oldItem = diffTask.a[oldItemPosition]
        val newItem = diffTask.b[newItemPosition]
        if (oldItem != null && newItem != null) {
            // 空值检查：差异回调必须存在
            diffTask.d.b.javaClass
            val oldPage = oldItem as ProfilePhotoPage
            val newPage = newItem as ProfilePhotoPage
            return oldPage == newPage
        }
        if (oldItem != null || newItem != null) {
            throw AssertionError()
        }
        return true
    }

    /**
     * The result is u0_2.A(view) less the left margin, so 40 with a margin of 8 gives 32.
     */
    override fun b(view: View): Int {
        val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as v0_2
        return u0_2.A(view) -
            layoutParams.leftMargin
    }

    override fun c(): Int = (a as u0_2).F()

    override fun d(): Int {
        val layoutManager = a as u0_2
        return layoutManager.n - layoutManager.G()
    }

    /**
     * Items match on primaryKey and secondaryKey only, so pages that differ elsewhere still return
     * true; one null side returns false, and two nulls return true.
     */
    fun e(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val diffTask = this.a as d_2
        val oldItem = diffTask.a[oldItemPosition]
        val newItem = diffTask.b[newItemPosition]
        if (oldItem != null && newItem != null) {
            diffTask.d.b.javaClass
            val oldPage = oldItem as ProfilePhotoPage
            val newPage = newItem as ProfilePhotoPage
            if (oldPage.primaryKey != newPage.primaryKey || oldPage.secondaryKey != newPage.secondaryKey) {
                return false
            }
        } else if (oldItem != null || newItem != null) {
            return false
        }
        return true
    }

    override fun f(position: Int): View? = (a as u0_2).u(position)

    /**
     * The result is u0_2.B(view) plus the right margin, so 200 with a margin of 8 gives 208.
     */
    override fun g(view: View): Int {
        val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as v0_2
        return u0_2.B(view) +
            layoutParams.rightMargin
    }

    /**
     * Returns no value; the only visible effect is an AssertionError when either position holds
     * null.
     */
    fun h(oldItemPosition: Int, newItemPosition: Int) {
        val diffTask = this.a as d_2
        val oldItem = diffTask.a[oldItemPosition]
        val newItem = diffTask.b[newItemPosition]
        if (oldItem == null || newItem == null) {
            throw AssertionError()
        }
        diffTask.d.b.javaClass
    }
}
