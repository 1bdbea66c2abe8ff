package userinfo

import app.profile.Gender
import java.util.Locale

/** "female" or "2" is FEMALE; anything else, including no value, counts as MALE. */
fun String?.toGenderPreference(): Gender = when (this?.trim()?.lowercase(Locale.ROOT)) {
    "female", "2" -> Gender.FEMALE
    else -> Gender.MALE
}
