/*
 * Adapts a Kotlin function reference to java.util.function.BiConsumer by casting it to
 * LegacyFunctionReference and passing both arguments to its invoke. The cast throws if the target
 * is another kind of reference.
 */
package app.settings

import app.tasks.LegacyFunctionReference
import java.util.function.BiConsumer
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BiConsumerAdapter(private val target: FunctionReferenceImpl, private val mode: Int) : BiConsumer<Any?, Any?> {
    override fun accept(t: Any?, u: Any?) {
        val function = target as LegacyFunctionReference
        when (mode) {
            0 -> function.invoke(t, u)
            else -> function.invoke(t, u)
        }
    }
}
