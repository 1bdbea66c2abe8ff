package app.feed

/**
 * Matches the preference keys that belong to one account, by the key layout of each store (kind):
 * 7 and 8 end with the scope suffix, 9 and 12 start with the owner prefix, 10 is a legacy pending
 * text key "<ownerId>_<peer>", 11 a legacy remote profile key "user_<ownerId>_<field>".
 */
class HistoryRepository(val scope: String, val kind: Int) : (String) -> Boolean {
    override fun invoke(key: String): Boolean = when (kind) {
        7, 8 -> key.endsWith(scope)
        10 -> key.startsWith(scope + "_")
        11 -> key.startsWith("user_${scope}_")
        else -> key.startsWith(scope)
    }
}
