package sollatix

import com.obdavio.qinghuan.people.NearbyActivity

/** The nearby screen's deferred actions; kind 2 asks the system for location permission. */
internal class ActionHandler(private val activity: NearbyActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            else -> activity.requestLocationPermission()
        }
    }
}
