// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util2/AppHelper.kt only; plain behaviour.
package z9

/** A POI. */
open class PoiInfo(
    @JvmField val id: String?,
    @JvmField val name: String?,
    @JvmField val lon: Double,
    @JvmField val lat: Double,
    @JvmField val categoryIds: String?,
    @JvmField val extConfidence: Double,
)

/** A POI with its floor. */
class FloorPoiInfo(
    @JvmField val floor: String?,
    id: String?, name: String?, lon: Double, lat: Double, categoryIds: String?, extConfidence: Double,
) : PoiInfo(id, name, lon, lat, categoryIds, extConfidence)

/** A POI with tags. */
open class PoiInfoWithTags(
    @JvmField val id: String?,
    @JvmField val name: String?,
    @JvmField val lon: Double,
    @JvmField val lat: Double,
    @JvmField val categoryIds: String?,
    @JvmField val extConfidence: Double,
)

/** A POI with tags and its floor. */
class FloorPoiInfoWithTags(
    @JvmField val floor: String?,
    id: String?, name: String?, lon: Double, lat: Double, categoryIds: String?, extConfidence: Double,
) : PoiInfoWithTags(id, name, lon, lat, categoryIds, extConfidence)
