/*
 * Failed sync result that carries a user message and an optional cached snapshot.
 */
package chat.cache

internal data class Failure2(
    val message: String,
    val cachedSnapshot: CachedChatSnapshot?,
) : ApiFailure2() {
    override fun toString(): String = "Failure(message=$message, cachedSnapshot=$cachedSnapshot)"
}
