package app.feed

/**
 * A person as the home, encounter, search and dynamic screens show it. Callers of another version
 * read `id` and `name`; they are the same values as personId and displayName.
 */
data class HomePerson(
    @JvmField val personId: String,
    val displayName: String,
    val age: Int,
    val city: String,
    val distance: String = "",
    val bio: String,
    val imageRes: Int = 0,
    val online: Boolean,
    val featured: Boolean,
    val imageUrl: String,
    val messageCharge: Int? = null,
    @JvmField val voiceCharge: Int? = null,
    @JvmField val videoCharge: Int? = null,
    val gender: String = "",
    val vip: Boolean? = null,
    val albumPhotoCount: Int = -1,
    val albumImageUrl: String = ""
) : java.io.Serializable {
    val id: String get() = personId
    val name: String get() = displayName
}
