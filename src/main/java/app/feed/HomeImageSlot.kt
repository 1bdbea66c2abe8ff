package app.feed

import android.widget.ImageView

data class HomeImageSlot(
    var index: Int,
    val imageView: ImageView,
    var person: HomePerson,
)
