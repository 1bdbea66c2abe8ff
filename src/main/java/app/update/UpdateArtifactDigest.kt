/*
 * Pairs an update artifact's byte size with its SHA-256 digest text.
 */
package app.update

data class UpdateArtifactDigest(
    val sizeBytes: Long,
    val sha256: String,
)
