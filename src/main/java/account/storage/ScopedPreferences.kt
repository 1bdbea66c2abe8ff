/*
 * Pairs a preferences file name with a predicate over key strings.
 */
package account.storage

internal data class ScopedPreferences(
    val name: String,
    val matches: (String) -> Boolean,
)
