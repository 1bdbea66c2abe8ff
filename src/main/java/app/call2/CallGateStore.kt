package app.call2

/**
 * Verification state of warm incoming-call gates: the tickets of calls waiting to be verified,
 * by room id, and the gate migrations in progress. Guard each by synchronizing on it.
 */
object CallGateStore {
    /** A call waiting for its gate, for one user and gate generation, until expiresAtElapsed. */
    class Ticket(val ownerUserId: Long, val generation: String, val expiresAtElapsed: Long)

    class TicketRegistry {
        val tickets: MutableMap<String, Ticket> = LinkedHashMap()

        fun isExpired(ticket: Ticket, elapsedRealtime: Long): Boolean = elapsedRealtime >= ticket.expiresAtElapsed
    }

    class Migrations {
        val map: MutableMap<String, Any?> = HashMap()
    }

    val registry = TicketRegistry()
    val migrationsByStart = Migrations()

    private val generationPattern = Regex("[A-Za-z0-9_-]{1,64}")

    /** A gate generation is a short token of letters, digits, '-' and '_'. */
    fun isValidGeneration(generation: String): Boolean = generationPattern.matches(generation)
}
