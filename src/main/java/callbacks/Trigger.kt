/*
 * A no-argument callback that can be passed as a lambda.
 */
package callbacks

fun interface Trigger {
    fun trigger()
}
