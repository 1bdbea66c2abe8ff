/*
 * A RecyclerView view holder whose item view is a single ImageView.
 */
package sollatix

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView.ViewHolder as DispatchResult

class PhotoViewHolder(val image: ImageView) : DispatchResult(image)
