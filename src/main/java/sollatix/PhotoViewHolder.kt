package sollatix

import android.widget.ImageView
import z0.DispatchResult

/**
 * Keeps the ImageView as a property and passes it to DispatchResult.
 */
class PhotoViewHolder(val image: ImageView) : DispatchResult(image)
