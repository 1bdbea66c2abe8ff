/*
 * Holds one feed post: author, display text, time and location labels, image sources, and like and
 * comment counts. baseLikes and liked are var, so like state changes in place. The secondary
 * constructor takes one URL list, passes it as remoteImageUrls and leaves localImagePaths empty.
 */
package app.feed

data class DynamicPost(
    val id: String,
    val person: HomePerson?,
    val authorName: String,
    val timeLabel: String,
    val location: String,
    val copy: String,
    val imageRes: Int?,
    val visibleInFollowing: Boolean,
    var baseLikes: Int,
    val localImagePaths: List<String>,
    val remoteImageUrls: List<String>,
    var liked: Boolean,
    val ownedByCurrentUser: Boolean,
    val baseComments: Int
) {
    // Read under these names by the feed screen and its cache.
    val postId: String get() = id
    val content: String get() = copy
    val author: HomePerson? get() = person

    /**
     * Kotlin picks this constructor by argument count (13 here versus 14). Because this is a data
     * class, changing baseLikes or liked later also changes equals and hashCode.
     */
    constructor(
        id: String,
        person: HomePerson?,
        authorName: String,
        timeLabel: String,
        location: String,
        copy: String,
        imageRes: Int?,
        visibleInFollowing: Boolean,
        baseLikes: Int,
        imageUrls: List<String>,
        liked: Boolean,
        ownedByCurrentUser: Boolean,
        baseComments: Int
    ) : this(
        id,
        person,
        authorName,
        timeLabel,
        location,
        copy,
        imageRes,
        visibleInFollowing,
        baseLikes,
        emptyList(),
        imageUrls,
        liked,
        ownedByCurrentUser,
        baseComments
    )
}
