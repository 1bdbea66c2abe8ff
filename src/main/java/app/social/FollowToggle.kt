package app.social

import app.feed.HomePerson
import sollatix.PersonCache
import sollatix.PersonDetails

/** The follow state shown right after a tap, before the server answers: the cached one flipped. */
object FollowToggle {
    @JvmStatic
    fun toggled(person: HomePerson): PersonDetails {
        val details = PersonCache.profileOf(person)
        return details.copy(followed = details.followed != true)
    }
}
