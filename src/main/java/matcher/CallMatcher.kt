package matcher

import app.profile.Gender

object CallMatcher {
    /** The server sends the gender as "female"/"male" (or 女/男); anything else is unknown (null). */
    @JvmStatic
    fun genderOf(value: String?): Gender? = when (value?.trim()?.lowercase()) {
        "female", "f", "2", "女" -> Gender.FEMALE
        "male", "m", "1", "男" -> Gender.MALE
        else -> null
    }
}
