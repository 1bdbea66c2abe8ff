/*
 * Accepts a recommended-people snapshot only as a whole. It returns null when fetchedAtMillis is 0
 * or below, when there are more than 30 people, or when any person fails a field limit or repeats
 * another person's id.
 */
package sollatix

internal object RecommendationSanitizer {
    fun sanitize(snapshot: RecommendedPeopleSnapshot): RecommendedPeopleSnapshot? {
        if (snapshot.fetchedAtMillis <= 0 || snapshot.people.size > 30) {
            return null
        }
        val people = snapshot.people.mapNotNull { person ->
            val cleanId = person.id.takeIf { it.matches(Regex("[1-9][0-9]{0,9}")) }
            if (cleanId == null ||
                person.name.isEmpty() ||
                person.name.length > 40 ||
                person.age !in 0..120 ||
                person.city.length > 80 ||
                person.bio.length > 500 ||
                person.avatarUrl.length > 2048 ||
                person.greeting.length > 200 ||
                person.tags.size > 20 ||
                person.tags.any { it.length > 40 } ||
                person.gender.length > 20
            ) {
                return@mapNotNull null
            }
            person
        }.distinctBy { it.id }.take(30)
        // Dropping either an invalid person or a duplicate id shrinks the list. For three people
        // where two share id "7", the size is 2, not 3, so the result is null.
        if (people.size != snapshot.people.size) return null
        return RecommendedPeopleSnapshot(snapshot.fetchedAtMillis, people)
    }
}
