/*
 * Draws a resource bitmap scaled to fill its bounds, cropped at the edges and clipped to rounded
 * corners. It paints a rounded rectangle with a bitmap shader whose matrix is recomputed on every
 * bounds change.
 */
package app.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

internal class CoverBitmapDrawable(
    context: Context,
    resId: Int,
    cornerDp: Int,
) : Drawable() {
    /**
     * Decoded once at construction and kept for the drawable's lifetime.
     */
    private val bitmap: Bitmap = BitmapFactory.decodeResource(context.resources, resId)
    private val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { setShader(this@CoverBitmapDrawable.shader) }
    private val cornerRadius = cornerDp * context.resources.displayMetrics.density

    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(RectF(bounds), cornerRadius, cornerRadius, paint)
    }

    // Scales the bitmap to cover the bounds and centres it
    override fun onBoundsChange(bounds: Rect) {
        // The larger ratio wins so that neither side falls short. Example: a 200x100 bitmap in
        // 300x300 bounds gives scale max(1.5, 3) = 3, which makes a 600x300 image shifted 150px
        // left and 0px down.
        val scale = maxOf(bounds.width() / bitmap.width.toFloat(), bounds.height() / bitmap.height.toFloat())
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(
                bounds.left + (bounds.width() - bitmap.width * scale) / 2f,
                bounds.top + (bounds.height() - bitmap.height * scale) / 2f,
            )
        }
        shader.setLocalMatrix(matrix)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Translucent because the rounded corners leave transparent pixels.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
