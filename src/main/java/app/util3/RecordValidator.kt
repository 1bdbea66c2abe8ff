package app.util3

import android.content.Context
import app.feed.HomePerson

object RecordValidator {
    /**
     * A featured person shown to this viewer in the goddess tab: featured and not of the viewer's
     * own gender (a female viewer sees 男神, anyone else 女神); an unknown gender passes.
     */
    @JvmStatic
    fun isFeatured(person: HomePerson, viewerIsFemale: Boolean): Boolean {
        if (!person.featured) return false
        val gender = person.gender.trim().lowercase()
        val female = gender in setOf("2", "female", "woman", "女", "女生")
        val male = gender in setOf("1", "male", "man", "男", "男生")
        return if (viewerIsFemale) !female else !male
    }

    /**
     * Sends one Alipay stat record. Alipay's stat service can't be had here, so nothing is sent and
     * the record is never reported as processed (the caller then stops and keeps it).
     */
    @JvmStatic
    fun process(context: Context?, record: String?): Boolean = false
}
