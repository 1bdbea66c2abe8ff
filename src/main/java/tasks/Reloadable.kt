/*
 * A one-method contract for anything that can reload itself.
 */
package tasks

interface Reloadable {
    fun reload()
}
