/*
 * Builds a SemaphoreSegment from the given id and previous segment, passing 0 as its third
 * argument.
 */
package app.sync

internal object SegmentFactoryRef : Function2<Long, SemaphoreSegment?, SemaphoreSegment> {
	override fun invoke(p1: Long, p2: SemaphoreSegment?): SemaphoreSegment {
		val segmentSize = SemaphoreSegments.segmentSize
		return SemaphoreSegment(p1, p2, 0)
	}
}
