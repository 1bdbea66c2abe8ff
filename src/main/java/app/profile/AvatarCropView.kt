/*
 * Previews a square avatar crop. The source bitmap is drawn through a transform built from zoom,
 * offsets and rotation; everything outside a centred square frame is then dimmed, and the frame
 * gets an outline, a rule-of-thirds grid and a hint line. Other crop-screen code sets the public
 * fields and calls invalidate itself, because assigning them does not redraw. drawCroppedBitmap is
 * shared with export, so the preview and the saved image use the same math for any frame size.
 */
package app.profile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.obdavio.qinghuan.profile.AvatarCropActivity

class AvatarCropView(context: AvatarCropActivity) : View(context) {
    var bitmap: Bitmap? = null
    /**
     * Multiplier applied on top of the cover-fit scale; 1.12 starts slightly zoomed in beyond an
     * exact fit.
     */
    var zoom = 1.12f
    /**
     * Offsets are in units where 312 spans the frame's width or height; rotation is in degrees and
     * is stepped in quarter turns by AvatarCropAction.
     */
    var horizontalOffset = 0
    var verticalOffset = 0
    var rotation = 0
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val shadePaint = Paint().apply { color = Color.argb(170, 0, 0, 0) }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(185, 255, 255, 255)
        // Stroke width equals one density unit, so lines keep the same physical thickness across
        // screens.
        strokeWidth = resources.displayMetrics.density
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(190, 255, 255, 255)
        textSize = 12f * resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }

    fun drawCroppedBitmap(canvas: Canvas, bitmap: Bitmap, frame: RectF) {
        // At 90 or 270 degrees the bitmap's sides swap on screen, so width and height are
        // exchanged before fitting.
        val rotatedQuarter = rotation % 180 != 0
        val sourceWidth = if (rotatedQuarter) bitmap.height else bitmap.width
        val sourceHeight = if (rotatedQuarter) bitmap.width else bitmap.height
        // Cover fit: the larger ratio makes the image fill the frame on both axes. E.g. a 1000×500
        // bitmap in a 720 frame gives max(0.72, 1.44) = 1.44, and times zoom 1.12 ≈ 1.61.
        val fitScale = maxOf(frame.width() / sourceWidth, frame.height() / sourceHeight) * zoom

        // Save and restore bracket the clip and transform, so the canvas is unchanged afterwards;
        // onDraw relies on this when it draws the overlay.
        canvas.save()
        canvas.clipRect(frame)
        // Canvas transforms apply to the drawing in reverse order: scale about the origin, rotate,
        // then move to the frame centre plus the offset. Drawing at minus half the size centres
        // the bitmap on the origin, so it turns and scales about its middle.
        canvas.translate(
            frame.centerX() + horizontalOffset / 312f * frame.width(),
            frame.centerY() + verticalOffset / 312f * frame.height()
        )
        canvas.rotate(rotation.toFloat())
        canvas.scale(fitScale, fitScale)
        canvas.drawBitmap(bitmap, -bitmap.width / 2f, -bitmap.height / 2f, bitmapPaint)
        canvas.restore()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.parseColor("#030204"))
        val density = resources.displayMetrics.density
        // The frame is the largest square that leaves 48 dp of width and 58 dp of height free; it
        // is at least 1 px, so a tiny view still gets a valid rect.
        val frameSize = minOf(width - 48f * density, height - 58f * density).coerceAtLeast(1f)
        val frameLeft = (width - frameSize) / 2f
        val frameTop = 10f * density
        val frame = RectF(frameLeft, frameTop, frameLeft + frameSize, frameTop + frameSize)

        bitmap?.let { drawCroppedBitmap(canvas, it, frame) }

        // Four rects cover the areas above, below, left and right of the frame, leaving the frame
        // itself undimmed.
        canvas.drawRect(0f, 0f, width.toFloat(), frame.top, shadePaint)
        canvas.drawRect(0f, frame.bottom, width.toFloat(), height.toFloat(), shadePaint)
        canvas.drawRect(0f, frame.top, frame.left, frame.bottom, shadePaint)
        canvas.drawRect(frame.right, frame.top, width.toFloat(), frame.bottom, shadePaint)
        // The same paint is switched to stroke for the outline and back to fill for the grid
        // lines.
        borderPaint.style = Paint.Style.STROKE
        canvas.drawRect(frame, borderPaint)
        borderPaint.style = Paint.Style.FILL
        canvas.drawLine(frame.left + frame.width() / 3f, frame.top, frame.left + frame.width() / 3f, frame.bottom, borderPaint)
        canvas.drawLine(frame.right - frame.width() / 3f, frame.top, frame.right - frame.width() / 3f, frame.bottom, borderPaint)
        canvas.drawLine(frame.left, frame.top + frame.height() / 3f, frame.right, frame.top + frame.height() / 3f, borderPaint)
        canvas.drawLine(frame.left, frame.bottom - frame.height() / 3f, frame.right, frame.bottom - frame.height() / 3f, borderPaint)
        canvas.drawText("调整缩放与位置，让脸部保持在方形区域内", width / 2f, height - 15f * density, textPaint)
    }
}
