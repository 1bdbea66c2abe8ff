/*
 * Shows an operator agreement named by the "url" extra. Two exact internal URLs are handed to
 * LegalContentActivity with a legal_kind value, and this activity finishes. Any other URL must
 * have the scheme "https" and a non-blank host, or the activity finishes without showing anything.
 * For a valid URL it builds a WebView that enables scripts and DOM storage only for hosts
 * TrustedHostChecker accepts. That WebView sits under a title bar with a back button, and the URL
 * is loaded last. The WebView is kept in webView so onDestroy can stop, blank and destroy it.
 */
package com.obdavio.qinghuan.auth

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.i0_2
import app.auth.TrustedHostChecker
import com.obdavio.qinghuan.R
import app.insets.WindowInsetsListener
import app.feed.ActivityClickListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.web.WebClientDelegate
import app.util3.EdgeToEdgeHelper

class OneClickProtocolActivity : AppCompatActivity() {

    /**
     * Set when the WebView is built and cleared in onDestroy, and stays null on every early-finish
     * path.
     */
    var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The back callback is registered before any early return, tied to this activity's
        // lifecycle.
        onBackPressedDispatcher.addCallback(this, i0_2(this, 10))
        val documentUrl = intent.getStringExtra("url").orEmpty()
        if (documentUrl == "qinghuan://legal/service") {
            startActivity(Intent(this, LegalContentActivity::class.java).putExtra("legal_kind", "SERVICE"))
            finish()
            return
        }
        if (documentUrl == "qinghuan://legal/privacy") {
            startActivity(Intent(this, LegalContentActivity::class.java).putExtra("legal_kind", "PRIVACY"))
            finish()
            return
        }
        val uri = runCatching { Uri.parse(documentUrl) }.getOrNull()
        val host = uri?.host?.takeIf { uri.scheme == "https" && it.isNotBlank() }
        if (uri == null || host == null) {
            finish()
            return
        }
        // A 50-character name is cut to its first 40 characters, and a missing or blank name falls
        // back to the fixed default title.
        val title = intent.getStringExtra("name").orEmpty().take(40).ifBlank { "运营商服务协议" }
        val scan = WebView(this).also {
            // One trust check drives scripts, DOM storage and automatic window opening together.
            // File access, content access and mixed content stay off for every host.
            val trustedHost = TrustedHostChecker.isTrustedHost(host)
            it.settings.javaScriptEnabled = trustedHost
            it.settings.domStorageEnabled = trustedHost
            it.settings.javaScriptCanOpenWindowsAutomatically = trustedHost
            it.settings.setSupportMultipleWindows(false)
            it.settings.allowFileAccess = false
            it.settings.allowContentAccess = false
            it.settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            it.webViewClient = WebClientDelegate(uri, 3)
            webView = it
        }
        EdgeToEdgeHelper.applyEdgeToEdge(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.WHITE
        // Dark system bar icons over the white page, per API level.
        val currentWindow: Window = window
        val decorView: View = window.decorView
        val sdkInt = Build.VERSION.SDK_INT
        // Each branch constructs the controller the same way from the window and its decor view.
        val insetsController: WindowInsetsControllerCompat = if (sdkInt >= 30) {
            WindowInsetsControllerCompat(currentWindow, decorView)
        } else if (sdkInt >= 26) {
            WindowInsetsControllerCompat(currentWindow, decorView)
        } else {
            WindowInsetsControllerCompat(currentWindow, decorView)
        }
        insetsController.setAppearanceLightStatusBars(true)
        insetsController.setAppearanceLightNavigationBars(true)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(android.graphics.Color.WHITE)
        }
        val top = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(8), dp(16), dp(8))
            setBackgroundColor(android.graphics.Color.WHITE)
            addView(
                ImageButton(this@OneClickProtocolActivity).apply {
                    setImageDrawable(null)
                    setBackgroundResource(R.drawable.qinghuan_back_button)
                    contentDescription = "返回"
                    setOnClickListener(ActivityClickListener(this@OneClickProtocolActivity, 18))
                },
                LinearLayout.LayoutParams(dp(48), dp(48)),
            )
            addView(
                TextView(this@OneClickProtocolActivity).apply {
                    text = title
                    textSize = 17f
                    setTextColor(android.graphics.Color.parseColor("#302832"))
                    gravity = Gravity.CENTER
                },
                LinearLayout.LayoutParams(0, dp(48), 1f),
            )
        }
        root.addView(top, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 makes the WebView fill everything below the title bar.
        root.addView(scan, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        ViewCompat.setOnApplyWindowInsetsListener(root, WindowInsetsListener(5))
        setContentView(root)
        // Insets are requested after setContentView so the listener on the attached root receives
        // them.
        ViewCompat.requestApplyInsets(root)
        scan.loadUrl(documentUrl)
    }

    /**
     * toInt truncates toward zero, so at density 1.33, dp(8) is 10.64 and becomes 10.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        // Loading is stopped and the page blanked before destroy, and the field is cleared
        // afterwards so nothing touches the destroyed view.
        webView?.apply {
            stopLoading()
            loadUrl("about:blank")
            clearHistory()
            removeAllViews()
            destroy()
        }
        webView = null
        super.onDestroy()
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
