/*
 * Holds the recent queries that DiscoveryPreferences reads and writes for each owner.
 */
package sollatix

internal data class DiscoveryPreferenceState(
    val recentQueries: List<String> = emptyList(),
)
