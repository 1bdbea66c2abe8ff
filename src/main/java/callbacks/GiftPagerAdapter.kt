/*
 * Backs a pager of gift pages, where each item is a 4-column, 2-row GridLayout holding up to eight
 * gifts from the activity's list. Binding rebuilds every cell from the activity's current state:
 * the selected gift, the gender label and the prices. A selection change therefore appears only
 * after notifyDataSetChanged. Clicking a cell writes the choice back to the activity and starts
 * that refresh.
 */
package callbacks

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.gift.GiftStoreActivity
import app.feed.ImageLoader
import pricing.showsActualPrice
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class GiftPagerAdapter(
    val activity: GiftStoreActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The page count is NumberUtils.bitsToBytes of the gift count, while binding places eight
     * gifts per page.
     */
    override fun getItemCount(): Int = NumberUtils.bitsToBytes(activity.gifts.size)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val page = (holder as GiftPageHolder).grid
        // A recycled page still holds its old cells, so they are removed before the slots are
        // rebuilt.
        page.removeAllViews()
        // The gender is read once per bind and shared by every cell; lazyOf only wraps the value
        // that was already read.
        val genderLabelValue = lazyOf(activity.gender)
        // Page 2 takes the gifts at indexes 16 to 23. A short last page yields fewer than eight.
        val pageItems = activity.gifts
            .drop(position * 8)
            .take(8)
        // Fills all eight slots in row order, so slot 5 goes to row 1, column 1.
        repeat(8) { slot ->
            val gift = pageItems.getOrNull(slot)
            val row = slot / 4
            val column = slot % 4
            // On a partly filled page, an empty View keeps the grid shape.
            val cell = if (gift == null) {
                View(activity)
            } else {
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    setPadding(activity.dpToPx(3), activity.dpToPx(4), activity.dpToPx(3), activity.dpToPx(4))
                    setBackgroundResource(
                        if (activity.selectedGiftId == gift.id) {
                            R.drawable.gift_cell_selected_background
                        } else {
                            R.drawable.gift_cell_background
                        },
                    )
                    // The actual price is shown, both in the spoken label and as a fourth line,
                    // only when showsActualPrice is true for the gender.
                    val actualPrice = activity.getGiftCost(gift)
                    // Spoken label order: name, original price in coins, then the actual price
                    // when it is shown, then a selected marker when this gift is the activity's
                    // choice.
                    contentDescription = buildString {
                        append(gift.name)
                        append("，原价")
                        append(NumberUtils.formatDecimal(gift.price))
                        append("金币")
                        if (genderLabelValue.value.showsActualPrice()) {
                            append("，实际价格")
                            append(NumberUtils.formatDecimal(actualPrice))
                            append("金币")
                        }
                        if (activity.selectedGiftId == gift.id) {
                            append("，已选择")
                        }
                    }
                    isClickable = true
                    isFocusable = true
                    // The choice is stored on the activity. The selected background is decided
                    // only while binding, so notifyDataSetChanged() is called on the activity's adapter after the
                    // buttons update.
                    setOnClickListener {
                        activity.selectedGiftId = gift.id
                        activity.updateSendButton()
                        activity.giftPagerAdapter.notifyDataSetChanged()
                    }
                    addView(
                        ImageView(activity).apply {
                            ImageLoader.loadRemoteImage(activity, this, gift.imageUrl, R.drawable.ic_ph_gift_pink, "gift")
                            scaleType = ImageView.ScaleType.CENTER_INSIDE
                            contentDescription = gift.name
                        },
                        LinearLayout.LayoutParams(activity.dpToPx(54), activity.dpToPx(54)),
                    )
                    addView(
                        TextView(activity).apply {
                            text = gift.name
                            gravity = Gravity.CENTER
                            setTextColor(Color.parseColor("#403744"))
                            textSize = 10.5f
                            maxLines = 1
                        },
                        LinearLayout.LayoutParams(-1, activity.dpToPx(20)),
                    )
                    addView(
                        TextView(activity).apply {
                            text = NumberUtils.formatDecimal(gift.price).plus("金币")
                            gravity = Gravity.CENTER
                            setTextColor(Color.parseColor("#D92F79"))
                            textSize = 9.5f
                            maxLines = 1
                        },
                        LinearLayout.LayoutParams(-1, activity.dpToPx(18)),
                    )
                    if (genderLabelValue.value.showsActualPrice()) {
                        addView(
                            TextView(activity).apply {
                                text = NumberUtils.formatDecimal(actualPrice).plus("金币")
                                gravity = Gravity.CENTER
                                setTextColor(Color.parseColor("#746A78"))
                                textSize = 8.5f
                                maxLines = 1
                            },
                            LinearLayout.LayoutParams(-1, activity.dpToPx(16)),
                        )
                    }
                }
            }
            // Width 0 with weight 1 in each spec makes the four columns share the row width
            // equally.
            val layoutParams = GridLayout.LayoutParams(
                GridLayout.spec(row, 1, 1f),
                GridLayout.spec(column, 1, 1f),
            ).apply {
                width = 0
                // Cells are 120 dp tall when the trimmed, lowercased gender label is in the set,
                // and 104 dp otherwise. For example, " Female " becomes "female" and gets 120,
                // while a null label becomes "" and gets 104.
                height = activity.dpToPx(if ((genderLabelValue.value ?: "").trim().lowercase(Locale.ROOT) in setOf("2", "female", "woman", "女", "女生")) 120 else 104)
                setMargins(activity.dpToPx(2), activity.dpToPx(2), activity.dpToPx(2), activity.dpToPx(2))
            }
            page.addView(cell, layoutParams)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The 4 by 2 grid matches the eight slots filled during binding.
        val page = GridLayout(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(-1, -1)
            alignmentMode = GridLayout.ALIGN_MARGINS
            columnCount = 4
            rowCount = 2
            orientation = GridLayout.HORIZONTAL
            setPadding(activity.dpToPx(10), activity.dpToPx(4), activity.dpToPx(10), activity.dpToPx(2))
            // Default margins are off, so the only cell spacing is the 2 dp margins set per cell
            // while binding.
            useDefaultMargins = false
        }
        return GiftPageHolder(page)
    }
}
