/*
 * The adapter keeps its own copy of the pages and the display name, and submitPhotos replaces both
 * and redraws every item. Each page is a full-size, center-cropped ImageView loaded through
 * ImageLoader. It is described by the name and the page position, and gets a click dispatcher for
 * that page.
 */
package sollatix

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.feed.ClickDispatcher
import app.feed.ImageLoader

/**
 * The swipeable photo pages of a profile. A tap on a page goes to [onPageClick] with that page.
 */
class PhotoAdapter(val onPageClick: Any) : RecyclerView.Adapter<PhotoViewHolder>() {
    private var displayName = ""
    private var pages: List<ProfilePhotoPage> = emptyList()

    fun submitPhotos(displayName: String, pages: List<ProfilePhotoPage>) {
        this.displayName = displayName
        // The list is copied, so later changes to the caller's list do not alter what is shown.
        this.pages = pages.toList()
        // This redraws the whole list, with no item diffing.
        notifyDataSetChanged()
    }

    fun submit(displayName: String, pages: List<ProfilePhotoPage>) = submitPhotos(displayName, pages)

    override fun getItemCount(): Int = pages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val image = ImageView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        return PhotoViewHolder(image)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val page = pages[position]
        // The position shown is 1-based: position 0 of 3 pages reads as "…的照片 1/3".
        holder.image.contentDescription = "${displayName}的照片 ${position + 1}/${pages.size}"
        ImageLoader.loadRemoteImage(holder.image.context, holder.image, page.imageUrl, page.fallbackRes, "photo", page.cacheVersion)
        // The dispatcher receives this adapter and the page bound at this position.
        holder.image.setOnClickListener(ClickDispatcher(this, page, 7))
    }
}
