/*
 * Holds a person's profile fields, plus a secondary constructor that builds a record from only an
 * id and tags.
 */
package sollatix

data class PersonDetails(
    val numericId: String, val greeting: String, val tags: List<String>, val verified: Boolean,
    val realPersonVerified: Boolean,
    val realNameVerified: Boolean,
    val followed: Boolean?, val mutualFollow: Boolean,
    val followCount: Int?,
    val fansCount: Int?, val hometown: String, val height: String,
    val weight: String, val education: String, val job: String, val emotion: String,
    val interests: List<String>, val vip: Boolean?
) {
    /**
     * Passes meta as numericId and fills every other field with an empty, false or null default.
     */
    constructor(meta: String, tags: List<String>) : this(
        meta, "", tags, false, false, false, null, false, null, null, "", "", "", "", "", "", emptyList(), null
    )
}
