/*
 * Immutable description of one profile photo, with hashCode and toString written out by hand.
 */
package sollatix

data class ProfilePhotoPage(
    val fallbackRes: Int,
    val photoId: String?,
    val imageUrl: String,
    val cacheVersion: String
) {
    // Fields are listed and hashed in photoId, imageUrl, fallbackRes, cacheVersion order.
    override fun hashCode(): Int {
        // A null photoId hashes as 0; equals stays the generated one, which compares all four
        // fields.
        var result = photoId?.hashCode() ?: 0
        result = result * 31 + imageUrl.hashCode()
        result = result * 31 + fallbackRes
        return result * 31 + cacheVersion.hashCode()
    }

    override fun toString(): String =
        "ProfilePhotoPage(photoId=$photoId, imageUrl=$imageUrl, fallbackRes=$fallbackRes, cacheVersion=$cacheVersion)"
}
