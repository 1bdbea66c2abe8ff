/*
 * Adapts a Glide request listener to a single Boolean callback, which gets true when the drawable
 * is ready and false when loading fails.
 */
package app.feed

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ImageLoadListener(
  private val callback: (Boolean) -> Unit,
) : RequestListener<Drawable> {
  override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
    callback(true)
    // Both handlers return false, so Glide still updates the target as it would without this
    // listener.
    return false
  }

  override fun onLoadFailed(exception: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
    callback(false)
    return false
  }
}
