/*
 * An interface whose single method, emit, takes and returns nothing.
 */
package notify

interface Emitter {
    fun emit()
}
