/*
 * Bundles the application context, a Handler on the main looper and an HTTP client from the
 * factory, all created once per instance.
 */
package app.settings

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obdavio.qinghuan.network.QinghuanHttpClientFactory

class NetworkComponents(context: Context) {
    val appContext = context.applicationContext
    val mainHandler = Handler(Looper.getMainLooper())
    val httpClient = QinghuanHttpClientFactory.create()
}
