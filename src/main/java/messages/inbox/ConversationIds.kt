package messages.inbox

/** A conversation id (the peer's user id) as stored: without surrounding blanks. */
fun normalizeConversationId(raw: String): String = raw.trim()
