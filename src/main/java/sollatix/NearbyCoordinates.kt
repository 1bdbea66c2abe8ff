/*
 * Latitude, longitude, city and province held together as one immutable value.
 */
package sollatix

internal data class NearbyCoordinates(
    val latitude: Double,
    val longitude: Double,
    val city: String,
    val province: String,
)
