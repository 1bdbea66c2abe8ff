/*
 * Creates a SemaphoreSegment with id p1 and previous segment p2, passing 0 as the third
 * constructor argument.
 */
package app.sync

internal object SegmentFactoryReference : Function2<Long, SemaphoreSegment?, SemaphoreSegment> {

	override fun invoke(p1: Long, p2: SemaphoreSegment?): SemaphoreSegment {
		val segmentSize = SemaphoreSegments.segmentSize
		val segment = SemaphoreSegment(p1, p2, 0)
		return segment
	}
}
