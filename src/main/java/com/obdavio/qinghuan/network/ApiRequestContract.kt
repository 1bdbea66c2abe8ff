package com.obdavio.qinghuan.network

/**
 * Request forms sent by QinghuanApiClient, keyed by snake_case names.
 */
object ApiRequestContract {
    private val reviewPathPattern = Regex("/[A-Za-z0-9._~/-]+")

    /** "male" -> "1", "female" -> "2"; anything else is refused. */
    fun genderCode(gender: String): String = when (gender.trim()) {
        "male" -> "1"
        "female" -> "2"
        else -> throw IllegalArgumentException("unsupported gender")
    }

    /** Only the fields that are set go into the form. */
    fun profileUpdate(request: ProfileUpdateRequest): Map<String, String> = linkedMapOf(
        "nickname" to request.nickname,
        "bio" to request.bio,
        "avatar" to request.avatar,
        "birthday" to request.birthday,
        "gender" to request.gender,
        "invite_code" to request.inviteCode,
        "hometown" to request.hometown,
        "height" to request.height,
        "weight" to request.weight,
        "education" to request.education,
        "job" to request.job,
        "emotion" to request.emotion,
    ).filterValues { it != null }.mapValues { it.value!! }

    /** Accepts a relative server path such as /uploads/a.jpg; throws for anything else. */
    fun realPersonReview(reviewPath: String): Map<String, String> {
        val path = reviewPath.trim()
        require(reviewPathPattern.matches(path) && path.split('/').none { it == "." || it == ".." } && !path.contains("//")) {
            "invalid review path"
        }
        return mapOf("review_path" to path)
    }
}
