/*
 * Lets code name androidx's AccessibilityNodeInfoCompat by the shorter NodeInfo.
 */
package access

typealias NodeInfo = androidx.core.view.accessibility.AccessibilityNodeInfoCompat
