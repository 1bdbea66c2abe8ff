/*
 * Shows one legal agreement page in a WebView. onCreate picks the agreement kind and URL from the
 * launching intent and the current endpoint, storing the result once in initialUrl. It then turns
 * off most WebView features and installs a client that fetches each request itself through an
 * OkHttp client that does not follow redirects, answering refused requests with empty 4xx or 5xx
 * responses. Calls in flight are tracked in a synchronized set so that onDestroy can cancel them
 * before it destroys the WebView. A blank initialUrl makes loadLegalPage show the error panel
 * instead of loading.
 */
package com.obdavio.qinghuan.auth

import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import app.auth.AgreementType
import app.auth.AgreementUrlChecker
import app.auth.CryptoUtil
import app.endpoint.EndpointState
import app.util.ActivityUtils
import com.obdavio.qinghuan.databinding.ActivityLegalContentBinding
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URI
import java.util.Collections
import java.util.Locale
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class LegalContentActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLegalContentBinding

    /**
     * Set once in onCreate and used as the origin reference by shouldOverrideUrlLoading and
     * shouldInterceptRequest; loadLegalPage refuses to load while it is blank.
     */
    private var initialUrl: String = ""
    /**
     * Created on the first intercepted request. Redirects are not followed, so a 3xx response
     * fails the 200 check below and becomes a 502 rather than leading to another origin.
     */
    private val httpClient = lazy {
        OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()
    }
    /**
     * Added to and removed from on WebView background request threads and read on the main thread
     * in onDestroy, hence the synchronized wrapper; iterating it also requires holding its lock.
     */
    private val activeWebCalls = Collections.synchronizedSet(mutableSetOf<Call>())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLegalContentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing or unknown kind name falls back to SERVICE.
        val type = intent.getStringExtra(EXTRA_LEGAL_KIND)?.let { name ->
            AgreementType.entries.firstOrNull { type -> type.name == name }
        } ?: AgreementType.SERVICE
        val configuredBaseUrl = intent.getStringExtra(EXTRA_LEGAL_URL)
        val endpoint = ActivityUtils.currentEndpoint(this)
        // Only a READY endpoint yields a URL; otherwise initialUrl stays empty and the
        // configuration error is shown.
        initialUrl = if (endpoint.state == EndpointState.READY) {
            resolveLegalUrl(endpoint.normalizedBaseUrl, type, configuredBaseUrl).orEmpty()
        } else ""
        binding.pageTitle.text = type.title

        binding.backButton.setOnClickListener { goBackOrFinish() }
        binding.retryButton.setOnClickListener { loadLegalPage() }
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.legalWebView, false)
        binding.legalWebView.settings.apply {
            javaScriptEnabled = false
            domStorageEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            setSupportMultipleWindows(false)
        }
        binding.legalWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                binding.loadingIndicator.visibility = View.GONE
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures show the panel, so a missing image or font does not
                // replace the page.
                if (request?.isForMainFrame == true) {
                    showError("协议加载失败，请重试")
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                if (request?.isForMainFrame == true) {
                    showError("协议加载失败，请重试")
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning true cancels the navigation, so WebView drops any target that the
                // checker does not accept as a safe redirect from initialUrl.
                val target = request?.url?.toString() ?: return false
                return !AgreementUrlChecker.isSafeRedirect(initialUrl, target)
            }

            // Loads same-origin GET requests through OkHttp, limiting content types and sizes.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // Returning null lets WebView fetch the request itself; that happens only when the
                // request has no URL.
                val url = request?.url ?: return null
                if (request.method != "GET") return forbiddenResponse()
                val start = runCatching { URI(initialUrl) }.getOrNull()
                    ?: return forbiddenResponse()
                val target = runCatching { URI(url.toString()) }.getOrNull()
                    ?: return forbiddenResponse()
                // Other origins, and URLs carrying user info, are refused before any network call.
                if (!AgreementUrlChecker.isSameOrigin(start, target) || target.rawUserInfo != null) {
                    return forbiddenResponse()
                }
                val scheme = target.scheme?.lowercase(Locale.ROOT).orEmpty()
                if (scheme !in setOf("http", "https")) return forbiddenResponse()
                // Main-frame loads must also pass the same redirect rule that
                // shouldOverrideUrlLoading applies.
                if (
                    request.isForMainFrame &&
                    !AgreementUrlChecker.isSafeRedirect(initialUrl, url.toString())
                ) {
                    return forbiddenResponse()
                }
                // OkHttp's Request.Builder.url throws on URLs it cannot parse; that case becomes a
                // 400.
                val http = try {
                    Request.Builder().apply {
                        this.url(url.toString())
                        get()
                        header(
                            "Accept",
                            if (request.isForMainFrame) {
                                "text/html,application/xhtml+xml"
                            } else "text/css,image/*,font/woff2,font/woff"
                        )
                    }.build()
                } catch (e: Throwable) {
                    return errorResponse(400, "Bad Request")
                }
                val call = httpClient.value.newCall(http)
                // Registered before execute so that onDestroy can cancel a blocking call.
                // Cancelling makes execute throw IOException, which maps to 502, and the finally
                // block always unregisters the call.
                activeWebCalls.add(call)
                return try {
                    // Only an exact 200 is accepted; 204, 304 and redirects all become 502.
                    call.execute().use { response ->
                    if (
                        response.code != 200
                    ) return@use errorResponse(502, "Bad Gateway")
                        val body = response.body
                            ?: return@use errorResponse(502, "Bad Gateway")
                        val mediaType = body.contentType()
                        val mime = mediaType?.toString().orEmpty()
                        // Caps are 512 KiB (524288 bytes) for documents and 2 MiB (2097152 bytes)
                        // for other resources.
                        val maxBytes = if (request.isForMainFrame) 512L * 1024 else 2L * 1024 * 1024
                        val declaredLength = body.contentLength()
                        // A declared length of -1 means unknown and is left to the bounded read. A
                        // declared 0, or a length over the cap, is rejected before reading: a
                        // 600000-byte page declared up front gets 415.
                        if (
                            !CryptoUtil.isAllowedMimeType(mime, request.isForMainFrame) ||
                            maxBytes <= 0L ||
                            (declaredLength != -1L &&
                                (declaredLength < 1L || declaredLength > maxBytes))
                        ) return@use errorResponse(415, "Unsupported Media Type")
                        // runCatching turns any exception from the bounded read into a 502.
                        val data = runCatching {
                            body.byteStream().use {
                                CryptoUtil.readBounded(it, maxBytes)
                            }
                        }.getOrNull() ?: return@use errorResponse(502, "Bad Gateway")
                        // Catches bodies of unknown length that turn out to be empty.
                        if (data.isEmpty()) return@use errorResponse(502, "Bad Gateway")
                        // Only these two headers reach WebView; every other header, Set-Cookie
                        // included, is dropped.
                        val headers = buildMap {
                            response.header(
                                "Content-Security-Policy"
                            )?.let { put("Content-Security-Policy", it) }
                            response.header(
                                "Cache-Control"
                            )?.let { put("Cache-Control", it) }
                        }
                        // Parameters are stripped from the MIME type, so "text/html; charset=gbk"
                        // becomes "text/html" with charset gbk, and the charset falls back to
                        // utf-8 when none is given. A blank reason phrase becomes "OK" because
                        // OkHttp leaves the message empty for HTTP/2 and WebResourceResponse
                        // rejects an empty phrase.
                        WebResourceResponse(
                            mime.substringBefore(';'),
                            mediaType?.charset()?.name() ?: "utf-8",
                            response.code,
                            response.message.ifBlank { "OK" },
                            headers,
                            data.inputStream(),
                        )
                    }
                } catch (e: IOException) {
                    errorResponse(502, "Bad Gateway")
                } finally {
                    activeWebCalls.remove(call)
                }
            }
        }
        onBackPressedDispatcher.addCallback(this) { goBackOrFinish() }
        loadLegalPage()
    }

    /**
     * Also the retry handler: it hides the error panel and reloads from initialUrl, not from the
     * current history entry.
     */
    private fun loadLegalPage() {
        if (initialUrl.isBlank()) {
            showError("示例服务器配置无效，暂时无法加载协议")
            return
        }
        binding.errorContainer.visibility = View.GONE
        binding.loadingIndicator.visibility = View.VISIBLE
        binding.legalWebView.loadUrl(initialUrl)
    }

    /**
     * Shared by the toolbar button and the system back callback.
     */
    private fun goBackOrFinish() {
        if (binding.legalWebView.canGoBack()) {
            binding.legalWebView.goBack()
        } else {
            finish()
        }
    }

    private fun showError(message: String) {
        binding.loadingIndicator.visibility = View.GONE
        binding.errorText.text = message
        binding.errorContainer.visibility = View.VISIBLE
    }

    // Builds the agreement page URL for the configured server; null when it cannot be resolved.
    private fun resolveLegalUrl(
        baseUrl: String,
        type: AgreementType,
        configuredUrl: String?,
    ): String? {
        // Base URLs that fail to parse, are relative or lack a host give null, which onCreate
        // stores as an empty initialUrl.
        val uri = runCatching { URI(baseUrl) }.getOrNull() ?: return null
        val host = uri.host
        if (!uri.isAbsolute || host.isNullOrBlank()) return null
        // On the console host the recharge page is always RECHARGE_URL. A supplied URL only gates
        // it: when blank or passing isValidRechargeUrl the fixed URL is returned, otherwise null.
        if (type == AgreementType.RECHARGE && host.equals("console.vendor.example", ignoreCase = true)) {
            val configured = configuredUrl?.trim().orEmpty()
            return if (configured.isEmpty() || isValidRechargeUrl(configured)) RECHARGE_URL else null
        }
        // Other listed agreement types on the console host map to a fixed path on the pages host;
        // getValue throws if the map has no entry for the type.
        if (type in AgreementUrlChecker.agreementTypes && host.equals("console.vendor.example", ignoreCase = true)) {
            val path = AgreementUrlChecker.pathByAgreementType.getValue(type)
            return "https://pages.vendor.example$path"
        }
        val port = if (uri.port == -1) "" else ":${uri.port}"
        return "${uri.scheme}://$host$port/${type.path}"
    }

    /**
     * Anything other than the exact page fails; adding "?x=1" or ":8443" makes resolveLegalUrl
     * return null.
     */
    private fun isValidRechargeUrl(value: String): Boolean {
        val url = runCatching { URI(value) }.getOrNull()
        return url != null &&
            url.isAbsolute &&
            url.scheme.equals("https", ignoreCase = true) &&
            url.host.equals("pages.vendor.example", ignoreCase = true) &&
            (url.port == -1 || url.port == 443) &&
            url.rawUserInfo == null &&
            url.rawQuery == null &&
            url.rawFragment == null &&
            url.path == "/docs/coin_recharge_agreement.html"
    }

    override fun onDestroy() {
        // Holding the set's lock stops request threads from changing it while it is copied and
        // cancelled; cancelling also releases threads blocked in execute.
        synchronized(activeWebCalls) {
            activeWebCalls.toList().forEach { it.cancel() }
            activeWebCalls.clear()
        }
        // The WebView is stopped, blanked and destroyed before super.onDestroy runs.
        binding.legalWebView.apply {
            stopLoading()
            loadUrl("about:blank")
            clearHistory()
            removeAllViews()
            destroy()
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Read in onCreate: the kind extra is an AgreementType name, and the URL extra is
         * consulted only for the recharge agreement on the console host.
         */
        const val EXTRA_LEGAL_KIND = "legal_kind"
        const val EXTRA_LEGAL_URL = "legal_url"

        private const val RECHARGE_URL =
            "https://pages.vendor.example/docs/coin_recharge_agreement.html"

        /**
         * Empty plain-text response used for every refusal, so WebView receives a status code
         * instead of fetching the URL itself.
         */
        private fun errorResponse(status: Int, reason: String) = WebResourceResponse(
            "text/plain",
            "utf-8",
            status,
            reason,
            emptyMap(),
            ByteArrayInputStream(ByteArray(0)),
        )

        private fun forbiddenResponse() = errorResponse(403, "Forbidden")
    }
}
