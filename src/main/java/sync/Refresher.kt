/*
 * A one-method contract for anything that can refresh its content.
 */
package sync

interface Refresher {
    fun refresh()
}
