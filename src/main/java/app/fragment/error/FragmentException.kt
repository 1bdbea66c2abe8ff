/*
 * Base exception that carries the fragment it relates to.
 */
package app.fragment.error

import androidx.fragment.app.Fragment

abstract class FragmentException(
    @JvmField val fragment: Fragment,
    message: String?
) : RuntimeException(message)
