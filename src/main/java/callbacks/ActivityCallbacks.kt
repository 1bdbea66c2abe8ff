package callbacks

import android.Manifest
import androidx.activity.result.ActivityResultCallback
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiRequestHandle
import java.util.concurrent.atomic.AtomicBoolean
import screens.MainListener
import sollatix.LocationFetcher

/**
 * Kind 1: the main screen's location permission answer; when coarse or fine location was granted
 * the location is fetched. Kind 2: the handle of a locally answered request; cancel sets its flag.
 */
class ActivityCallbacks(private val owner: Any, private val kind: Int) :
    ActivityResultCallback<Map<String, Boolean>>, ApiRequestHandle {

    override fun onActivityResult(result: Map<String, Boolean>) {
        val activity = owner as MainActivity
        val granted = result[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_FINE_LOCATION] == true
        if (granted && !activity.isFinishing && !activity.isDestroyed) {
            (activity.locationHelperLazy.value as LocationFetcher).request(MainListener(activity, 1))
        }
    }

    override fun cancel() {
        (owner as AtomicBoolean).set(true)
    }
}
