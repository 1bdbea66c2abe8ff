/*
 * Identifies a feed request by owner id, token fingerprint and feed.
 */
package sollatix

internal data class RequestKey(
    val ownerUserId: Long,
    val tokenFingerprint: String,
    val feed: CallRouteKind,
)
