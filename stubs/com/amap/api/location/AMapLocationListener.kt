// Stand-in for the AMap location SDK's AMapLocationListener: receives each location fix.
package com.amap.api.location

interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation?)
}
