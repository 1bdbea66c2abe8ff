package app.feed

import android.graphics.drawable.Drawable

/**
 * Reports true when the drawable loads and false when loading fails.
 */
class ImageLoadListener(
  private val callback: (Boolean) -> Unit,
) : ta.f<Drawable> {
  override fun j(resource: Drawable, model: Any, dataSource: ca.a_2) {
    callback(true)
  }

  override fun c(exception: ea.w_2?, target: ua.g_2<Drawable>) {
    callback(false)
  }
}
