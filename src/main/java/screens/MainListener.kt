package screens

import com.amap.api.location.AMapLocation
import com.obdavio.qinghuan.main.MainActivity
import sollatix.CityUpdater
import sollatix.NearbyCoordinates

/**
 * The main screen's listeners: kind 0 hears realtime events (a new message refreshes the message
 * badge), kind 1 takes a location fix and sends the city (CityUpdater).
 */
class MainListener(private val activity: MainActivity, private val kind: Int) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> activity.runOnUiThread {
                if (!activity.isFinishing && !activity.isDestroyed) activity.scheduleMessageRefresh()
            }
            else -> {
                val location = (value as Result<AMapLocation>).getOrNull() ?: return
                if (activity.isFinishing || activity.isDestroyed) return
                (activity.pushRegistrarLazy.value as CityUpdater).updateCity(
                    NearbyCoordinates(location.latitude, location.longitude, location.city, location.province)
                )
            }
        }
    }
}
