/*
 * Holds one gift event's display text, image, count and animation source.
 */
package callbacks

data class GiftPayload(
    val title: String,
    val imageUrl: String,
    val quantity: Int,
    val animationUrl: String,
    val animationType: String
)
