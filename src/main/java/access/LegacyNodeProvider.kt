/*
 * Adapts a platform AccessibilityNodeProvider to [provider]: each overridden call forwards its
 * arguments unchanged, and node results are unwrapped, with a null from the provider passed on as
 * null.
 */
package access

import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import app.wrapper.TypedWrapper

/** The platform node provider that hands every request to [provider]. */
open class LegacyNodeProvider(@JvmField val provider: TypedWrapper) : AccessibilityNodeProvider() {
    override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfo? =
        provider.createNodeInfo(virtualViewId)?.unwrap()

    override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean =
        provider.performAction(virtualViewId, action, arguments)

    /**
     * The focus type goes to the provider as given.
     */
    override fun findFocus(focus: Int): AccessibilityNodeInfo? = provider.findFocus(focus)?.unwrap()
}
