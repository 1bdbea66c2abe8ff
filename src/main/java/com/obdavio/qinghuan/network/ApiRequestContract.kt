package com.obdavio.qinghuan.network

import java.util.Locale

/**
 * Client-side rules for request values: they are checked before sending, and an invalid value
 * throws IllegalArgumentException. Forms use the API's snake_case field names.
 */
object ApiRequestContract {
    private val birthdayPattern = Regex("\\d{4}-\\d{2}-\\d{2}")
    private val inviteCodePattern = Regex("[A-Za-z0-9]{4,32}")
    private val uploadPathPattern = Regex("/?uploads/[A-Za-z0-9._/-]{1,240}")

    /** "male" is sent as "1" and "female" as "2". */
    fun genderCode(gender: String): String = when (gender.trim().lowercase(Locale.ROOT)) {
        "male", "1" -> "1"
        "female", "2" -> "2"
        else -> throw IllegalArgumentException("unknown gender")
    }

    /** The form of a profile update: only the fields that are set, each checked. */
    fun profileUpdate(request: ProfileUpdateRequest): Map<String, String> {
        val form = linkedMapOf<String, String>()
        request.nickname?.let {
            require(it.isNotBlank() && it.length <= 20)
            form["nickname"] = it
        }
        request.bio?.let {
            require(it.length <= 200)
            form["bio"] = it
        }
        request.avatar?.let { form["avatar"] = it }
        request.birthday?.let {
            require(birthdayPattern.matches(it))
            form["birthday"] = it
        }
        request.gender?.let { form["gender"] = genderCode(it) }
        request.inviteCode?.let {
            require(inviteCodePattern.matches(it))
            form["invite_code"] = it
        }
        request.hometown?.let { form["hometown"] = it }
        request.height?.let { form["height"] = it }
        request.weight?.let { form["weight"] = it }
        request.education?.let { form["education"] = it }
        request.job?.let { form["job"] = it }
        request.emotion?.let { form["emotion"] = it }
        return form
    }

    /** The form of a real-person review: the photo must be an upload path on our server. */
    fun realPersonReview(imagePath: String): Map<String, String> {
        val path = imagePath.trim()
        require(uploadPathPattern.matches(path) && ".." !in path)
        return mapOf("image" to path)
    }
}
