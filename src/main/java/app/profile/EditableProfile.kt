/*
 * Holds nine text profile fields plus an interests list; EMPTY, with empty strings and no
 * interests, marks an absent profile.
 */
package app.profile

data class EditableProfile(
    val name: String,
    val birthday: String,
    val hometown: String,
    val bio: String,
    val height: String,
    val weight: String,
    val education: String,
    val job: String,
    val emotion: String,
    val interests: List<String>,
) {
    companion object {
        val EMPTY = EditableProfile("", "", "", "", "", "", "", "", "", emptyList())
    }
}
