package cache

/**
 * Process-wide cache of the decrypted session and the stored envelope it came from. The session
 * is reused only while the envelope read from storage equals [envelope].
 */
class SessionCache(val initialCapacity: Int, val accessOrder: Boolean) {
    @Volatile
    var envelope: Any? = null

    @Volatile
    var session: Any? = null

    fun clear() {
        envelope = null
        session = null
    }
}
