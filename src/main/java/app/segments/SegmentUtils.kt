package app.segments

import app.bytes.BirthdayUtils

object SegmentUtils {
    // Binary search over the cumulative segment offsets; returns the index of the segment holding [value].
    fun segmentIndexOf(set: BirthdayUtils, value: Int): Int {
        val keys = set.directory
        var low = 0
        var high = set.segments.size - 1
        while (true) {
            if (low > high) {
                low = -low - 1
                break
            }
            val mid = (low + high) ushr 1
            val k = keys[mid]
            if (k < value + 1) {
                low = mid + 1
            } else if (k <= value + 1) {
                low = mid
                break
            } else {
                high = mid - 1
            }
        }
        // Inverting the encoded miss gives the insertion point, which is the first segment whose
        // end exceeds value + 1.
        return if (low >= 0) low else low.inv()
    }
}
