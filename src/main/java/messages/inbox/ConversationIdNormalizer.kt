/*
 * Normalizes each raw id, drops empty results and duplicates, and keeps at most 200.
 */
package messages.inbox

object ConversationIdNormalizer {

    fun normalizeIds(raw: Collection<String>): Set<String> = raw.asSequence()
        .map(::normalizeConversationId)
        .filter(String::isNotEmpty)
        .distinct()
        .take(200)
        .toSet()
}
