/*
 * Runs one of four jobs chosen by kind on whatever thread it is posted to. Kind 0 decodes the
 * drawable resource whose id is position, stores it in BitmapCacheHolder.cache and posts a kind 1
 * task to the ImageView held by a WeakReference. Kind 1 then sets the bitmap only if the view's
 * tag still equals that id. Kind 2 scrolls a HorizontalScrollView to a saved x offset, and any
 * other kind hands position and payload to a PositionCallback.
 */
package app.feed

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.HorizontalScrollView
import android.widget.ImageView
import com.obdavio.qinghuan.settings.BeautySettingsActivity
import f5.CallbackHandle
import java.lang.ref.WeakReference
import x0.PositionCallback

class ImageViewTask : Runnable {
  private val kind: Int
  private val position: Int
  private val target: Any?
  private val payload: Any?

  constructor(index: Int, tag: Int, imageView: Any?, bitmap: Any?) {
    this.kind = tag
    this.target = imageView
    this.payload = bitmap
    this.position = index
  }

  /**
   * Uses kind 3, so run takes the else branch with owner as the target.
   */
  constructor(owner: CallbackHandle, index: Int, value: Any?) : this(index, 3, owner, value)

  /**
   * Kind 0 carries the resource id as index, so position serves as both the drawable id and the
   * cache key.
   */
  constructor(index: Int, reference: WeakReference<*>, resources: Resources) : this(index, 0, reference, resources)

  override fun run() {
    when (kind) {
      0 -> {
        // Decodes the drawable resource, caches it and hands it to the view on its own thread.
        val token = target as WeakReference<*>
        val resources = payload as Resources
        val decoded = runCatching {
          // A decode failure becomes null, and the task then ends without touching the cache or
          // the view.
          BitmapFactory.decodeResource(resources, position)
        }.getOrNull()

        if (decoded != null) {
          BitmapCacheHolder.cache.put(position, decoded)
          (token.get() as ImageView?)?.post(
            ImageViewTask(
              position,
              1,
              token,
              decoded
            )
          )
        }
      }

      1 -> {
        val reference = target as WeakReference<*>
        val bitmap = payload as Bitmap

        // The view may have been recycled for another resource in the meantime.
        (reference.get() as ImageView?)?.let {
          if (it.tag == position) {
            it.setImageBitmap(bitmap)
          }
        }
      }

      2 -> {
        val horizontalScrollView = target as HorizontalScrollView
        val activity = payload as BeautySettingsActivity

        // Reads the x offset for this index from the activity's scrollPositions; y stays 0.
        horizontalScrollView.scrollTo(
          activity.scrollPositions[position],
          0
        )
      }

      else -> {
        val owner = target as CallbackHandle
        (owner.callback as PositionCallback).deliver(position, payload)
      }
    }
  }
}
