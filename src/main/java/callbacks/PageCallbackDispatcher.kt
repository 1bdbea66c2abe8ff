/*
 * Routes the callbacks a, b and c from the base class j_2 to one page owner chosen by kind. Kinds
 * 0 to 2 pass a position to a gift store or profile activity. Kind 3 drives a picture-selector
 * preview fragment by reading, writing and calling its members by name through LibraryFields. Kind
 * 4 forwards each call to a list of further j_2 instances. Each method handles only some kinds and
 * ignores the rest.
 */
package callbacks

import android.view.View
import com.obdavio.qinghuan.gift.GiftStoreActivity
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.profile.MyProfileActivity
import com.luck.picture.lib.config.PictureMimeType as l_2
import app.wrapper.LibraryFields
import com.luck.picture.lib.PictureSelectorPreviewFragment as o_2
import com.luck.picture.lib.adapter.holder.PreviewVideoHolder as p_2
import s1.j_2
import android.widget.TextView
import com.luck.picture.lib.adapter.PicturePreviewAdapter
import com.luck.picture.lib.config.SelectorConfig
import com.luck.picture.lib.widget.PreviewBottomNavBar
import com.luck.picture.lib.widget.PreviewTitleBar
import com.luck.picture.lib.entity.LocalMedia as a_2
import java.util.ConcurrentModificationException

// kind selects the page owner: 0 gift store, 1 user profile, 2 own profile, 3 media preview, 4 list of callbacks
class PageCallbackDispatcher(
    val target: Any,
    val kind: Int,
) : j_2() {
    /**
     * The no-argument form starts with an empty list that has room for three entries and uses kind
     * 4. Entries are added to that list through target.
     */
    constructor() : this(ArrayList<j_2>(3), 4)

    override fun a(state: Int) {
        when (kind) {
            // Only kind 4 responds to a, forwarding state to each list element in index order.
            4 -> try {
                val callbacks = target as ArrayList<*>
                for (index in 0 until callbacks.size) {
                    (callbacks[index] as j_2).a(state)
                }
            } catch (e: ConcurrentModificationException) {
                // A ConcurrentModificationException raised during the loop is rethrown as
                // IllegalStateException, with the original kept as its cause.
                throw IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e)
            }
        }
    }

    override fun b(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        when (kind) {
            // Kind 3 acts only when position lies inside the fragment's mData list.
            3 -> {
                val fragment = target as o_2
                if (LibraryFields.get<ArrayList<*>>(fragment, "mData").size > position) {
                    // The item more than half shown counts as current. With a screen width of 1080, an offset
                    // of 400 keeps position, and 600 picks position + 1.
                    val index = if (positionOffsetPixels < LibraryFields.get<Int>(fragment, "screenWidth") / 2) position else position + 1
                    val media = LibraryFields.get<ArrayList<*>>(fragment, "mData")[index] as a_2
                    // tvSelected is marked when the chosen media is among the selector config's
                    // selected results.
                    LibraryFields.get<TextView>(fragment, "tvSelected").setSelected(LibraryFields.get<SelectorConfig>(fragment, "selectorConfig").getSelectedResult().contains(media))
                    LibraryFields.get<SelectorConfig>(fragment, "selectorConfig").selectorStyle.getSelectMainStyle()
                }
            }
            4 -> try {
                val callbacks = target as ArrayList<*>
                for (index in 0 until callbacks.size) {
                    (callbacks[index] as j_2).b(position, positionOffset, positionOffsetPixels)
                }
            } catch (e: ConcurrentModificationException) {
                throw IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e)
            }
        }
    }

    override fun c(position: Int) {
        when (kind) {
            0 -> {
                val activity = target as GiftStoreActivity
                // Applies only a real page change within range. Repeating the current page or
                // passing an out-of-range position does nothing. The upper bound uses the same
                // NumberUtils.bitsToBytes count as the adapter's getItemCount.
                if (position != activity.currentPage && position >= 0 &&
                    position < NumberUtils.bitsToBytes(activity.gifts.size)
                ) {
                    activity.currentPage = position
                    if (activity.shouldSelectFirstOnPage()) {
                        // Selects the first gift on the new page, so page 2 picks index 16.
                        // getOrNull gives null when that index is past the end of the list.
                        activity.selectedGiftId = activity.gifts.getOrNull(activity.currentPage * 8)?.id
                    }
                    // Refreshes the pager first so the new selection's background is drawn, then
                    // updates the button, the summary and the indicator.
                    activity.giftPagerAdapter.notifyDataSetChanged()
                    activity.updateSendButton()
                    activity.updateSelectionSummary()
                    activity.updatePageIndicator()
                }
            }
            // Kinds 1 and 2 pass the position on unchanged.
            1 -> (target as UserProfileActivity).updatePhotoIndicator(position)
            2 -> (target as MyProfileActivity).updatePhotoIndicator(position)
            3 -> {
                val fragment = target as o_2
                // curPosition is written before the title reads it back.
                LibraryFields.set(fragment, "curPosition", position)
                // The title is 1-based, so position 0 shows "1/" followed by the total.
                LibraryFields.get<PreviewTitleBar>(fragment, "titleBar").setTitle("${LibraryFields.get<Int>(fragment, "curPosition") + 1}/${LibraryFields.get<Int>(fragment, "totalNum")}")
                if (LibraryFields.get<ArrayList<*>>(fragment, "mData").size > position) {
                    val media = LibraryFields.get<ArrayList<*>>(fragment, "mData")[position] as a_2
                    LibraryFields.get<SelectorConfig>(fragment, "selectorConfig").selectorStyle.getSelectMainStyle()
                    // When isHasMagicalEffect is true, the real size of the current media is
                    // looked up. The video method is used for video MIME types and the image
                    // method otherwise, each with an inner fragment class built from the fragment
                    // and the position.
                    if (LibraryFields.call<Boolean>(fragment, "isHasMagicalEffect")) {
                        val current = LibraryFields.get<ArrayList<*>>(fragment, "mData")[position] as a_2
                        if (l_2.isHasVideo(current.mimeType)) {
                            LibraryFields.call<Any?>(fragment, "getVideoRealSizeFromMedia", current, false, LibraryFields.construct<Any>("com.luck.picture.lib.PictureSelectorPreviewFragment\$24", fragment, position))
                        } else {
                            LibraryFields.call<Any?>(fragment, "getImageRealSizeFromMedia", current, false, LibraryFields.construct<Any>("com.luck.picture.lib.PictureSelectorPreviewFragment\$25", fragment, position))
                        }
                    }
                    if (fragment.k0) {
                        val holder = LibraryFields.get<PicturePreviewAdapter>(fragment, "viewPageAdapter").getCurrentHolder(position)
                        if (holder is p_2) {
                            if (!holder.isPlaying()) {
                                holder.ivPlayButton.visibility = View.VISIBLE
                            }
                        }
                    }
                    fragment.k0 = true
                    val navBar = LibraryFields.get<PreviewBottomNavBar>(fragment, "bottomNarBar")
                    if (!l_2.isHasVideo(media.mimeType)) {
                        l_2.isHasAudio(media.mimeType)
                    }
                    // The bottom bar's editor is hidden on every page reached here.
                    navBar.getEditor().visibility = View.GONE
                    // Loading more applies only to the fragment's own paged preview, not to
                    // external or internal bottom previews.
                    if (!LibraryFields.get<Boolean>(fragment, "isExternalPreview") && !LibraryFields.get<Boolean>(fragment, "isInternalBottomPreview")) {
                        // With page strategy on and more data available, loadMoreData runs when
                        // position is 11 from the end or is the last one. With 40 items, that is
                        // position 29 or 39.
                        if (LibraryFields.get<SelectorConfig>(fragment, "selectorConfig").isPageStrategy && LibraryFields.get<Boolean>(fragment, "isHasMore") &&
                            (position == LibraryFields.get<PicturePreviewAdapter>(fragment, "viewPageAdapter").getItemCount() - 11 || position == LibraryFields.get<PicturePreviewAdapter>(fragment, "viewPageAdapter").getItemCount() - 1)
                        ) {
                            LibraryFields.call<Any?>(fragment, "loadMoreData")
                        }
                    }
                }
            }
            else -> try {
                // Kind 4, and any kind outside 0 to 4, lands here and forwards position to each
                // list element.
                val callbacks = target as ArrayList<*>
                for (index in 0 until callbacks.size) {
                    (callbacks[index] as j_2).c(position)
                }
            } catch (e: ConcurrentModificationException) {
                throw IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e)
            }
        }
    }
}
