package chat.cache

/**
 * Index entry describing one cached media file for an owner.
 */
data class CachedMediaIndex(
    val ownerHash: String,
    val mediaKey: String,
    val peerUserId: String?,
    val category: String,
    val relativePath: String,
    val mimeType: String,
    val byteCount: Long,
    val contentDigest: String,
    val lastAccessedAt: Long,
    val inUse: Boolean,
    val explicitlyKept: Boolean,
)
