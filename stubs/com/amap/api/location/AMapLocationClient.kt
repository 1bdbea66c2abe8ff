// Stand-in for the AMap location SDK's AMapLocationClient (the SDK and its location servers can't
// be had here). It plays the device: the location comes from a setting, SharedPreferences
// "qinghuan_standin_location" with keys city, province, lat, lng (set by the start command or a
// test). Without a city there is no fix and the listener gets errorCode 4.
package com.amap.api.location

import android.content.Context
import android.os.Handler
import android.os.Looper

class AMapLocationClient(context: Context) {
    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private var listener: AMapLocationListener? = null
    private var started = false

    fun setLocationListener(listener: AMapLocationListener?) {
        this.listener = listener
    }

    fun startLocation() {
        started = true
        handler.post {
            if (!started) return@post
            listener?.onLocationChanged(readSetting())
        }
    }

    fun stopLocation() {
        started = false
    }

    fun onDestroy() {
        started = false
        listener = null
        handler.removeCallbacksAndMessages(null)
    }

    fun isStarted(): Boolean = started

    private fun readSetting(): AMapLocation {
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val city = prefs.getString("city", "").orEmpty()
        if (city.isBlank()) {
            return AMapLocation(0.0, 0.0, "", "", AMapLocation.ERROR_CODE_FAILURE_LOCATION, "no location set")
        }
        return AMapLocation(
            prefs.getString("lat", "0")!!.toDoubleOrNull() ?: 0.0,
            prefs.getString("lng", "0")!!.toDoubleOrNull() ?: 0.0,
            prefs.getString("province", "").orEmpty(),
            city,
            AMapLocation.LOCATION_SUCCESS,
            "success"
        )
    }

    companion object {
        const val PREFS_NAME = "qinghuan_standin_location"
    }
}
