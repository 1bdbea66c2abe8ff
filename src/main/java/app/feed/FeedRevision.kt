package app.feed

/** Bumped when the dynamic feed changed elsewhere (a post was published); the feed reloads on resume. */
object FeedRevision {
    @Volatile
    var value: Long = 0L
}
