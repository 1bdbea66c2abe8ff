/*
 * Holds a process-wide, in-memory cache of people and their profile details, both keyed by person
 * id. cachePerson turns each RemotePerson into a HomePerson and a PersonDetails, carrying a few
 * fields over from the earlier entry. upsertPerson adds or patches a minimal entry from a call
 * peer. getPerson and every writer except upsertPerson hold the object lock; profileOf and
 * buildSubtitle read without it.
 */
package sollatix

import app.feed.HomePerson
import app.profile.AvatarResolver
import app.profile.AvatarUrls
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.RealtimeCallPeer
import com.obdavio.qinghuan.network.RemotePerson

object PersonCache {
    /**
     * Nothing in this object removes an entry, so both maps keep every id ever cached.
     */
    private val personsById = LinkedHashMap<String, HomePerson>()
    private val profilesById = LinkedHashMap<String, PersonDetails>()
    private val hiddenLocationLabels = setOf(
        "地区隐藏",
        "位置隐藏",
        "城市隐藏",
        "地区已隐藏",
        "位置已隐藏",
        "城市已隐藏"
    )

    /**
     * When no details are cached, returns a fresh empty PersonDetails without storing it.
     */
    fun profileOf(person: HomePerson): PersonDetails = profilesById[person.id]
        ?: PersonDetails(person.id, emptyList())

    fun buildSubtitle(person: HomePerson): String {
        // A blank city, or one that equals a hidden label after trimming, gives an empty subtitle.
        val city = person.city.trim().takeIf { it.isNotEmpty() && it !in hiddenLocationLabels }
        // Only the city is shown; the distance is left out of the subtitle.
        return listOfNotNull(city).joinToString(" · ")
    }

    @Synchronized
    fun getPerson(personId: String?): HomePerson? = personId?.let(personsById::get)

    @Synchronized
    fun cachePeople(people: List<RemotePerson>): List<HomePerson> = people.map {
        cachePerson(it)
    }

    @Synchronized
    fun cachePerson(remote: RemotePerson, distance: String = "", useRemoteAvatar: Boolean = false): HomePerson {
        val previous = personsById[remote.id]
        // Example: previous 'a.jpg', remote avatar 'b.jpg' and a blank album keeps 'a.jpg'. A
        // non-blank album or useRemoteAvatar gives 'b.jpg'. A blank remote avatar keeps 'a.jpg',
        // or gives an empty string when there is no previous entry.
        val imageUrl = when {
            useRemoteAvatar -> remote.avatarUrl
            remote.avatarUrl.isBlank() -> previous?.imageUrl.orEmpty()
            previous != null -> {
                val shouldKeepPrevious = !previous.imageUrl.isNullOrBlank() &&
                    remote.albumImageUrl.isBlank() &&
                    remote.avatarUrl != previous.imageUrl
                if (shouldKeepPrevious) previous.imageUrl else remote.avatarUrl
            }
            else -> remote.avatarUrl
        }
        // Only the charges, vip and a blank gender fall back to the earlier entry; all other
        // fields, distance included, come from this call.
        val person = HomePerson(
            personId = remote.id,
            displayName = remote.name,
            age = remote.age,
            city = remote.city,
            distance = distance,
            bio = remote.bio,
            imageRes = AvatarResolver.resolveAvatar(R.drawable.remote_photo_placeholder, remote.gender),
            online = remote.online,
            featured = remote.featured,
            imageUrl = AvatarUrls.withoutDefaultAvatar(imageUrl),
            messageCharge = remote.messageCharge ?: previous?.messageCharge,
            voiceCharge = remote.voiceCharge ?: previous?.voiceCharge,
            videoCharge = remote.videoCharge ?: previous?.videoCharge,
            gender = remote.gender.ifBlank { previous?.gender.orEmpty() },
            vip = remote.vip ?: previous?.vip,
            albumPhotoCount = remote.albumPhotoCount,
            albumImageUrl = remote.albumImageUrl
        )
        personsById[person.id] = person
        // Details are replaced outright, so their vip can be null while the person's vip keeps an
        // earlier value.
        profilesById[person.id] = PersonDetails(
            person.id,
            greeting = remote.greeting,
            tags = remote.tags,
            verified = remote.verified,
            realPersonVerified = remote.realPersonVerified,
            realNameVerified = remote.realNameVerified,
            followed = remote.followed,
            mutualFollow = remote.mutualFollow,
            followCount = remote.followCount,
            fansCount = remote.fansCount,
            hometown = remote.hometown,
            height = remote.height,
            weight = remote.weight,
            education = remote.education,
            job = remote.job,
            emotion = remote.emotion,
            interests = remote.interests,
            vip = remote.vip
        )
        return person
    }

    @Synchronized
    fun cachePeer(peer: RealtimeCallPeer): HomePerson = upsertPerson(
        personId = peer.id,
        displayName = peer.nickname,
        avatarUrl = peer.avatarUrl
    )

    fun upsertPerson(
        personId: String,
        displayName: String,
        avatarUrl: String
    ): HomePerson {
        val current = personsById[personId]
        // A new id gets zero age, empty text and offline, unfeatured flags. An existing entry only
        // takes a non-blank name and avatar and keeps every other field.
        val updated = if (current == null) {
            HomePerson(
                personId = personId,
                displayName = displayName,
                age = 0,
                city = "",
                distance = "",
                bio = "",
                online = false,
                featured = false,
                imageUrl = AvatarUrls.withoutDefaultAvatar(avatarUrl)
            )
        } else {
            current.copy(
                displayName = displayName.ifBlank { current.name },
                imageUrl = AvatarUrls.withoutDefaultAvatar(avatarUrl).ifBlank { current.imageUrl }
            )
        }
        personsById[updated.id] = updated
        // getOrPut keeps details already stored by cachePerson instead of blanking them.
        profilesById.getOrPut(updated.id) { PersonDetails(updated.id, emptyList()) }
        return updated
    }

    @Synchronized
    fun updateProfileFlags(
        personId: String,
        verified: Boolean,
        realPersonVerified: Boolean,
        fansCount: Int?
    ) {
        // A null fansCount keeps the stored count, while both verification flags are always
        // overwritten; missing details start empty.
        val details = profilesById[personId] ?: PersonDetails(personId, emptyList())
        profilesById[personId] = details.copy(
            verified = verified,
            realPersonVerified = realPersonVerified,
            fansCount = fansCount ?: details.fansCount
        )
    }
}
