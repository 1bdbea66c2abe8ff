/*
 * A single action that performs an update when called.
 */
package update

interface Updater {
    fun update()
}
