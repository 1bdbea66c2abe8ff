/*
 * Shows a full-screen background image, briefly displays any non-blank "notice" extra as a toast,
 * and then posts a ShowLoginPageTask to run once the view is attached. Two lazily built states
 * come from LoginStateFactory, and authState reads the second as a OneClickLoginController whose
 * authHelper the activity quits or detaches. finishWithNotice runs at most once because of the
 * finishing flag. It either finishes back to its caller or opens CredentialLoginActivity, passing
 * the notice along. onDestroy cancels requestHandle before it clears the helper's listener.
 */
package com.obdavio.qinghuan.auth

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.auth.LoginStateFactory
import app.auth.OneClickLoginController
import app.auth.ShowLoginPageTask
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.ApiRequestHandle
import app.util3.EdgeToEdgeHelper

class LoginActivity : AppCompatActivity() {

    // The factory index selects which value is built on first access.
    val sdkStateLazy = lazy(LoginStateFactory(this, 0))
    val authStateLazy = lazy(LoginStateFactory(this, 1))
    /**
     * The cast throws ClassCastException if factory index 1 builds some other type, and reading
     * this in onDestroy forces the lazy value to be built even if nothing used it earlier.
     */
    val authState: OneClickLoginController
        get() = authStateLazy.value as OneClickLoginController
    var loginPageShowing = false
    var initialized = false
    var finishing = false
    /**
     * Starts as NONE rather than null, so onDestroy can call cancel() without a null check.
     */
    var requestHandle: ApiRequestHandle = ApiRequestHandle.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        EdgeToEdgeHelper.applyEdgeToEdge(window, false)
        val blankContainer = ImageView(this).apply {
            setImageResource(R.drawable.qinghuan_login_background)
            scaleType = ImageView.ScaleType.CENTER_CROP
            importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        setContentView(blankContainer)
        intent.getStringExtra("notice")?.takeIf(String::isNotBlank)?.let {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
        // Posting defers the task until the background view is attached and laid out, instead of
        // running it inside onCreate.
        blankContainer.post(ShowLoginPageTask(this, 3))
    }

    override fun onDestroy() {
        requestHandle.cancel()
        // Detach the auth SDK listener only once.
        if (!authState.started) {
            authState.started = true
            authState.authHelper?.setAuthListener(null)
            authState.authHelper = null
        }
        super.onDestroy()
    }

    fun finishWithNotice(notice: String) {
        // The first call sets the flag, so a later call from another callback returns before
        // quitting the page or starting a second activity.
        if (finishing) return
        finishing = true
        authState.authHelper?.quitLoginPage()
        loginPageShowing = false
        // When launched from credential login, the notice is shown here and the activity just
        // finishes, so no second CredentialLoginActivity is stacked.
        if (intent.getBooleanExtra("from_credential_login", false)) {
            if (notice.isNotBlank()) {
                Toast.makeText(this, notice, Toast.LENGTH_LONG).show()
            }
            finish()
            return
        }
        // The notice travels under the same "notice" key this activity reads in onCreate, and a
        // blank notice is left out entirely.
        startActivity(Intent(this, CredentialLoginActivity::class.java).apply {
            if (notice.isNotBlank()) {
                putExtra("notice", notice)
            }
        })
        finish()
    }

}
