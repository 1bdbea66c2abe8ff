package app.feed

/** A cached page range of one dynamic feed: its posts, the last loaded page and when it was fetched. */
data class DynamicFeed(
    val posts: List<DynamicPost>,
    val page: Int,
    val lastPage: Int,
    val fetchedAt: Long
)
