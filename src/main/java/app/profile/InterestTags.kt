/*
 * Holds a fixed list of twelve interest tags and maps a tag code to its display label. The list is
 * indexed once by code into byCode, and labelFor reads that map.
 */
package app.profile

object InterestTags {
    val tags = listOf(
        InterestTag("music", "音乐"),
        InterestTag("travel", "旅行"),
        InterestTag("fitness", "健身"),
        InterestTag("reading", "阅读"),
        InterestTag("food", "美食"),
        InterestTag("photography", "摄影"),
        InterestTag("pets", "宠物"),
        InterestTag("games", "游戏"),
        InterestTag("movie", "电影"),
        InterestTag("outdoor", "户外"),
        InterestTag("art", "艺术"),
        InterestTag("dance", "舞蹈"),
    )

    /**
     * associateBy keeps the last tag for a repeated code, so codes must stay unique for every tag
     * to be reachable.
     */
    val byCode = tags.associateBy { it.code }

    fun labelFor(code: String): String {
        // The lookup key is trimmed and lowercased, so " Music " finds "music". An unknown code
        // comes back trimmed but with its case kept.
        val key = code.trim().lowercase()
        return byCode[key]?.label ?: code.trim()
    }
}
