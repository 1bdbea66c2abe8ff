package callbacks

import android.widget.GridLayout
import z0.j1_2

/**
 * Keeps the page grid so binding can clear and refill it.
 */
class GiftPageHolder(
    val grid: GridLayout
) : j1_2(grid)
