/*
 * A static entry point that forwards subtitle building to PersonCache.
 */
package sollatix

import app.feed.HomePerson

object PersonSubtitles {
    @JvmStatic
    fun buildSubtitle(person: HomePerson): String = PersonCache.buildSubtitle(person)
}
