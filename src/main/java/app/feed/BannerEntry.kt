package app.feed

/** A home banner: its picture and the guide it opens. */
data class BannerEntry(val imageRes: Int, val label: String)
