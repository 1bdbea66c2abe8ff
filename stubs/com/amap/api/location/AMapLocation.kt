// Stand-in for the AMap location SDK's AMapLocation (the SDK can't be had here): one location fix
// as the device setting gives it. errorCode 0 means a usable fix.
package com.amap.api.location

class AMapLocation(
    val latitude: Double,
    val longitude: Double,
    val province: String,
    val city: String,
    val errorCode: Int,
    val errorInfo: String
) {
    companion object {
        const val LOCATION_SUCCESS = 0
        const val ERROR_CODE_FAILURE_LOCATION = 4
    }
}
