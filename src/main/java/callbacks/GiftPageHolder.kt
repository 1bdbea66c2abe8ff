/*
 * Holds one gift page, with the GridLayout itself as the item view.
 */
package callbacks

import android.widget.GridLayout
import androidx.recyclerview.widget.RecyclerView

class GiftPageHolder(
    val grid: GridLayout
) : RecyclerView.ViewHolder(grid)
