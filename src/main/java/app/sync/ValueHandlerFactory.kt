/*
 * Returns a ValueCancelHandler that unlocks core for p2; a non-null p1 throws ClassCastException
 * instead.
 */
package app.sync

internal class ValueHandlerFactory(
	private val core: SemaphoreCore
) : Function3<Any?, Any?, Any?, Any?> {

	override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
		if (p1 != null) {
			throw ClassCastException()
		}
		return ValueCancelHandler(core, p2)
	}
}
