package tasks

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.Callable

/** Reads the device's network state off the caller's thread; kind 1 is the active network's info. */
class NetworkInfoTask(private val context: Context?, private val kind: Int) : Callable<Any?> {
    @Suppress("DEPRECATION")
    override fun call(): Any? {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return null
        return manager.activeNetworkInfo
    }
}
