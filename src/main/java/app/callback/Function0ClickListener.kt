/*
 * Wraps a function reference as a click listener; construction throws ClassCastException unless
 * the function is a FunctionReferenceImpl, and each click calls it.
 */
package app.callback

import android.view.View
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 点击时调用传入的方法引用.
 */
class Function0ClickListener(
    val kind: Int,
    function: () -> Any?,
) : View.OnClickListener {
    val action: FunctionReferenceImpl = function as FunctionReferenceImpl

    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View?) {
        when (kind) {
            0 -> (action as () -> Any?)()
            else -> (action as () -> Any?)()
        }
    }
}
