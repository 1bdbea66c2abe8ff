package zoom

import android.graphics.Matrix

/** A zoomable image: its transform matrix, current and maximum scale. */
interface ZoomController {
    val matrix: Matrix

    val maxScale: Float

    fun currentScale(): Float

    fun applyMatrix()
}
