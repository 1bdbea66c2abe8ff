package app.web

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.view.View
import app.auth.TrustedHostChecker
import com.obdavio.qinghuan.auth.LegalContentActivity
import com.obdavio.qinghuan.support.CustomerServiceActivity
import java.util.Locale

/**
 * Web client whose rules depend on kind. 1: the support page (owner: CustomerServiceActivity) stays
 * on its own origin; other web links open outside, and load errors show the retry panel.
 * Any other kind: a carrier agreement page (owner: its first Uri) may only move between trusted
 * carrier hosts; the app's own qinghuan://legal links open the in-app agreement screen.
 */
class WebClientDelegate(val owner: Any, val kind: Int) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        if (kind == 1) {
            val activity = owner as CustomerServiceActivity
            activity.binding.errorContainer.visibility = View.GONE
            activity.binding.loadingIndicator.visibility = View.VISIBLE
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        if (kind == 1) (owner as CustomerServiceActivity).binding.loadingIndicator.visibility = View.GONE
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (kind == 1 && request.isForMainFrame) {
            (owner as CustomerServiceActivity).showError("客服页面加载失败，请检查网络后重试")
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val target = request.url ?: return true
        return if (kind == 1) overrideSupport(owner as CustomerServiceActivity, target) else overrideAgreement(view, target)
    }

    private fun overrideSupport(activity: CustomerServiceActivity, target: Uri): Boolean {
        val page = Uri.parse(activity.serviceUrl)
        val scheme = target.scheme?.lowercase(Locale.ROOT)
        val sameOrigin = scheme == page.scheme?.lowercase(Locale.ROOT) &&
            target.host.equals(page.host, ignoreCase = true) && target.port == page.port
        if (sameOrigin) return false
        // Other https links leave the app; any other scheme is dropped.
        if (scheme == "https") {
            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, target)) }
        }
        return true
    }

    private fun overrideAgreement(view: WebView, target: Uri): Boolean {
        val url = target.toString()
        if (url == "qinghuan://legal/service" || url == "qinghuan://legal/privacy") {
            val kindName = if (url.endsWith("privacy")) "PRIVACY" else "SERVICE"
            view.context.startActivity(
                Intent(view.context, LegalContentActivity::class.java).putExtra("legal_kind", kindName)
            )
            return true
        }
        val initialHost = (owner as Uri).host.orEmpty()
        return !TrustedHostChecker.isTrustedRedirect(initialHost, url)
    }
}
