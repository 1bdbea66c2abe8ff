/*
 * Sends a cleaned city name to the server for the signed-in session. On success, it also stores
 * the city in that session if the session is still current.
 */
package sollatix

import android.content.Context
import app.auth.AuthSessionStore
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.isSuccess
import com.obdavio.qinghuan.network.onSuccess

internal class CityUpdater(context: Context) {
    private val sessionStore = AuthSessionStore(context.applicationContext)
    private val apiClient = QinghuanApiClient(context.applicationContext)

    fun updateCity(coordinates: NearbyCoordinates, callback: (Boolean) -> Unit = {}) {
        // Falls back to the province when the city is blank. It then trims, drops code points
        // below 32 and code 127, and keeps at most 40 characters, so a tab inside a name is
        // removed.
        val city = coordinates.city
            .ifBlank { coordinates.province }
            .trim()
            .filter { it.code >= 32 && it.code != 127 }
            .take(40)
        val session = sessionStore.loadSession()
        if (city.isNotBlank() && session != null) {
            apiClient.updateCurrentCity(city) { result ->
                result.onSuccess {
                    // The token is compared again because a sign-out or account switch during the
                    // request must not receive this city.
                    if (sessionStore.loadSession()?.token == session.token) {
                        sessionStore.replaceSession(session.copy(currentCity = city))
                    }
                }
                callback(result.isSuccess)
            }
            return
        }
        // Reached when there is no usable city or no session; no request is sent.
        callback(false)
    }
}
