/*
 * Describes one cached media entry: its owner and key, where its bytes sit relative to a cache
 * directory, their size and digest, and access and retention flags. VoiceMediaCache fills it for
 * each voice clip it stores.
 */
package chat.cache

data class CachedMediaIndex(
    @JvmField val ownerHash: String,
    @JvmField val mediaKey: String,
    @JvmField val peerUserId: String?,
    @JvmField val category: String,
    @JvmField val relativePath: String,
    @JvmField val mimeType: String,
    @JvmField val byteCount: Long,
    @JvmField val contentDigest: String,
    @JvmField val lastAccessedAt: Long,
    @JvmField val inUse: Boolean,
    @JvmField val explicitlyKept: Boolean,
)
