// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package netresult;

public class NetLocation {
    public double latitude;
    public double longitude;
    /** Time of the fix, epoch ms. */
    public long d;
    public long elapsedNanos;
    public boolean fromCache;
    public String source;
    public String resultCode = "";
    public String status = "";
    public String subType = "";
    public String locId;
    public String offlineTag;
    public String traceId;
    public String extInfo;
    public String country, province, city, district, street, streetNumber, poiName, adCode, cityCode, aoiName, address, description;

    public NetLocation() {
    }

    public NetLocation(NetLocation other) {
        latitude = other.latitude; longitude = other.longitude; d = other.d; elapsedNanos = other.elapsedNanos;
        fromCache = other.fromCache; source = other.source; resultCode = other.resultCode; status = other.status;
        subType = other.subType; locId = other.locId; offlineTag = other.offlineTag; traceId = other.traceId;
        extInfo = other.extInfo; country = other.country; province = other.province; city = other.city;
        district = other.district; street = other.street; streetNumber = other.streetNumber; poiName = other.poiName;
        adCode = other.adCode; cityCode = other.cityCode; aoiName = other.aoiName; address = other.address;
        description = other.description;
    }

    public boolean isValid() {
        return latitude != 0.0 || longitude != 0.0;
    }

    /** Distance to another fix in metres. */
    public double a(NetLocation other) {
        float[] out = new float[1];
        android.location.Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, out);
        return out[0];
    }
}
