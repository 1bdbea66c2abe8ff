package app.feed

import android.text.Editable
import android.text.TextWatcher
import app.auth.LoginMode
import com.obdavio.qinghuan.auth.CredentialLoginActivity
import com.obdavio.qinghuan.people.SearchActivity

/**
 * Text watcher whose work depends on kind. 1: the search box schedules a debounced search.
 * Any other kind: the credential field keeps the typed code or password for the current mode.
 */
class InputWatcher(val owner: Any, val kind: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        when (kind) {
            1 -> {
                val activity = owner as SearchActivity
                // Each edit restarts the 300 ms wait, so a search runs once typing pauses.
                activity.mainHandler.removeCallbacks(activity.pendingSearch)
                activity.searchScheduled = true
                activity.mainHandler.postDelayed(activity.pendingSearch, 300L)
            }

            else -> {
                val activity = owner as CredentialLoginActivity
                // A refill from switchMode is not typing, so the stored values stay as they are.
                if (activity.updatingInput) return
                val value = s?.toString().orEmpty()
                if (activity.mode == LoginMode.CODE) activity.code = value else activity.password = value
            }
        }
    }
}
