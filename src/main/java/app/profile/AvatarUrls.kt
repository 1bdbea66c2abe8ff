package app.profile

import java.net.URI
import java.util.Locale

/**
 * Built-in default avatars are compared by lowercase path with a leading slash, so
 * "assets\avatar\M.png?x=1" matches "/assets/avatar/m.png".
 */
object AvatarUrls {
    private val defaultAvatarPaths = setOf(
        "/assets/avatar/w.png",
        "/assets/avatar/m.png",
        "/assets/avatar/default_female.png",
        "/assets/avatar/default_male.png",
        "/assets/avatar/1.png",
        "/assets/avatar/2.png",
    )

    /** Returns the trimmed avatar URL, or an empty string when it is blank or points at a built-in default avatar. */
    fun withoutDefaultAvatar(avatar: String?): String {
        val trimmed = avatar.orEmpty().trim()
        val path = runCatching {
            val uri = URI(trimmed.replace('\\', '/'))
            // With a scheme only the URI path counts, so host and query are ignored; an unparsable
            // string yields "/" and is kept.
            if (uri.scheme != null) uri.path.orEmpty() else trimmed.substringBefore('?').substringBefore('#')
        }.getOrDefault("").replace('\\', '/')
        val normalizedPath = (if (path.startsWith('/')) path else "/$path").lowercase(Locale.ROOT)
        return trimmed.takeUnless { it.isBlank() || normalizedPath in defaultAvatarPaths }.orEmpty()
    }
}
