package widgets

import android.view.View
import android.widget.TextView

object ViewFinder {
    /** Shows ♀ or ♂ for a known gender and hides the badge otherwise. */
    @JvmStatic
    fun bindGenderBadge(badge: TextView, gender: String?) {
        val value = gender?.trim()?.lowercase()
        val symbol = when (value) {
            "2", "female", "woman", "女", "女生" -> "♀"
            "1", "male", "man", "男", "男生" -> "♂"
            else -> null
        }
        badge.text = symbol.orEmpty()
        badge.visibility = if (symbol == null) View.GONE else View.VISIBLE
    }
}
