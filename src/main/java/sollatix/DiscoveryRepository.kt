/*
 * Gives discovery callers one object that holds a session gate, an API client, a
 * pending-recommendation store and the auth session store, all built from the application context.
 */
package sollatix

import android.content.Context
import app.auth.AuthSessionStore
import app.auth.SessionGate
import com.obdavio.qinghuan.network.QinghuanApiClient

internal class DiscoveryRepository(context: Context) {
    private val store = SessionGate(context.applicationContext)
    internal val apiClient = QinghuanApiClient(context.applicationContext)
    private val recommendationStore = PendingRecommendationStore(context.applicationContext)
    /** Who is signed in, for the recommendation-status check. */
    internal val userIdProvider = AuthSessionStore(context.applicationContext)
}
