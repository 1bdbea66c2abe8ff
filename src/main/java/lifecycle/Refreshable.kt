/*
 * A single refresh method, with no arguments or result, for implementers.
 */
package lifecycle

interface Refreshable {
    fun refresh()
}
