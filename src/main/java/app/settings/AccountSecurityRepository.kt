package app.settings

import android.content.Context
import app.auth.AuthSessionStore
import com.obdavio.qinghuan.network.AuthSession
import com.obdavio.qinghuan.network.AuthUser

/** The account security screen's view of the saved sign-in session. */
class AccountSecurityRepository(context: Context) {
    private val sessionStore = AuthSessionStore(context.applicationContext)

    fun currentSession(): AuthSession? = sessionStore.loadSession()

    fun updateUser(user: AuthUser): Boolean = sessionStore.updateUser(user)

    /** True when user is the signed-in account; its saved profile is refreshed then. */
    fun isCurrentUser(user: AuthUser): Boolean {
        val current = sessionStore.loadSession()?.user ?: return false
        if (current.id != user.id) return false
        sessionStore.updateUser(user)
        return true
    }

    fun clearSession(): Boolean = sessionStore.clearSession()
}
