/*
 * Hosts a customer-service web page in a WebView and lets that page pick or capture files.
 * onCreate checks that every layout view is present, builds the binding, derives the page URL from
 * the stored session, then configures and loads the WebView. openFileChooser turns the page's
 * accepted MIME types into a document picker or a camera intent and launches it. Capture files are
 * tracked in captureFiles by their content URI. resetFileChooser answers the pending
 * filePathCallback and clears all chooser state, and onDestroy calls it before tearing the WebView
 * down.
 */
package com.obdavio.qinghuan.support

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.fragment.app.i0_2
import androidx.activity.result.contract.ActivityResultContracts
import app.auth.AuthSessionStore
import bindings.CustomerServiceBinding
import callbacks.CustomerServiceClickListener
import callbacks.FileChooserResultCallback
import com.obdavio.qinghuan.R
import app.json.JsonCodec
import app.profile.AvatarUrls
import utils.ActivityUtils
import binding.ViewFinder as ViewLookup
import app.web.WebChromeHandler
import app.web.WebClientDelegate
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID

class CustomerServiceActivity : AppCompatActivity() {
    lateinit var binding: CustomerServiceBinding
    /**
     * Pending WebView file-chooser callback. resetFileChooser answers it, with null meaning
     * cancel, and then clears it, so it is answered at most once.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    var fileChooserParams: WebChromeClient.FileChooserParams? = null
    var cameraImageUri: Uri? = null
    var cameraVideoUri: Uri? = null
    var serviceUrl: String = ""
    /**
     * Maps each FileProvider URI made by createCaptureUri to its file in the cache directory. The
     * map is emptied on every reset.
     */
    val captureFiles = mutableMapOf<Uri, File>()

    /**
     * Both launchers are registered as property initializers, so registration happens while the
     * activity is constructed, before it starts, as the Activity Result API requires.
     */
    val chooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), FileChooserResultCallback(this, 0))

    val captureLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), FileChooserResultCallback(this, 1))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_customer_service, null, false)

        // Builds a NullPointerException that names the missing view's resource entry, so a broken
        // layout fails fast with a readable message.
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        // Every view of the layout must be present before the binding is built
        val backButton = ViewLookup.findChildView<TextView>(root, R.id.backButton)
            ?: throw missingView(R.id.backButton)
        val webView = ViewLookup.findChildView<WebView>(root, R.id.customerServiceWebView)
            ?: throw missingView(R.id.customerServiceWebView)
        val errorContainer = ViewLookup.findChildView<LinearLayout>(root, R.id.errorContainer)
            ?: throw missingView(R.id.errorContainer)
        val errorText = ViewLookup.findChildView<TextView>(root, R.id.errorText)
            ?: throw missingView(R.id.errorText)
        val loadingIndicator = ViewLookup.findChildView<ProgressBar>(root, R.id.loadingIndicator)
            ?: throw missingView(R.id.loadingIndicator)
        // pageTitle must exist in the layout, but it is not kept in the binding.
        ViewLookup.findChildView<TextView>(root, R.id.pageTitle)
            ?: throw missingView(R.id.pageTitle)
        val retryButton = ViewLookup.findChildView<TextView>(root, R.id.retryButton)
            ?: throw missingView(R.id.retryButton)

        binding = CustomerServiceBinding().apply {
            this.backButton = backButton
            this.webView = webView
            this.errorContainer = errorContainer
            this.errorText = errorText
            this.loadingIndicator = loadingIndicator
            this.retryButton = retryButton
        }
        setContentView(root as LinearLayout)

        window.statusBarColor = Color.parseColor("#C12476")
        window.navigationBarColor = android.graphics.Color.WHITE

        // The URL is computed once, before any click or load. loadServiceUrl only validates and
        // loads this stored value.
        serviceUrl = buildServiceUrl()

        binding.backButton.setOnClickListener(CustomerServiceClickListener(this, 0))
        binding.retryButton.setOnClickListener(CustomerServiceClickListener(this, 1))
        configureWebView()
        setupBackPressHandling()
        loadServiceUrl()
    }

    private fun configureWebView() {
        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are accepted for this WebView only.
        cookieManager.setAcceptThirdPartyCookies(binding.webView, true)

        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = false
            allowFileAccess = false
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
        }

        binding.webView.webChromeClient = WebChromeHandler(this, 1)

        binding.webView.webViewClient = WebClientDelegate(this, 1)
    }

    fun loadServiceUrl() {
        // A URL that fails the check is never loaded; the error panel is shown instead.
        if (!ActivityUtils.isSafeHttpUrl(serviceUrl)) {
            showError("客服地址配置无效，请稍后重试")
            return
        }
        binding.webView.loadUrl(serviceUrl)
    }

    private fun setupBackPressHandling() {
        onBackPressedDispatcher.addCallback(this, i0_2(this, 6))
    }

    /**
     * Walks back through the WebView history first and finishes the activity only when there is no
     * history left.
     */
    fun navigateBack() {
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            finish()
        }
    }

    fun resetFileChooser(update: Array<Uri>?) {
        filePathCallback?.onReceiveValue(update)
        filePathCallback = null
        cameraImageUri = null
        cameraVideoUri = null
        captureFiles.clear()
    }

    fun openFileChooser(
        params: WebChromeClient.FileChooserParams,
        allowCapture: Boolean
    ) {
        val acceptTypes = params.acceptTypes
            .flatMap { it.split(',') }
            .map { it.trim() }
            .filter { it.contains('/') && !it.contains('\u0000') }
            .distinct()
            .ifEmpty { listOf("*/*") }
        val documentIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = acceptTypes.singleOrNull() ?: "*/*"
            if (acceptTypes.size > 1) {
                putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
            }
            putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
            )
        }
        val captureIntents = resolveCaptureIntents(acceptTypes, allowCapture)
        // If the page requests capture and a camera app resolves, the first capture intent is
        // launched directly, with image ahead of video. Otherwise the document chooser is shown,
        // with any capture intents offered as extra entries.
        val intent = if (params.isCaptureEnabled && captureIntents.isNotEmpty()) {
            captureIntents.first()
        } else {
            Intent.createChooser(documentIntent, "选择要发送的内容").apply {
                if (captureIntents.isNotEmpty()) {
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents.toTypedArray())
                }
            }
        }

        // If the launch throws, for example when no activity handles the intent, the callback is
        // still answered with null.
        runCatching {
            chooserLauncher.launch(intent)
        }.onFailure {
            resetFileChooser(null)
        }
    }

    private fun resolveCaptureIntents(acceptTypes: List<String>, allowCapture: Boolean): List<Intent> {
        if (!allowCapture) {
            return emptyList()
        }
        val allowAll = acceptTypes.any { it == "*/*" }
        val allowImages = allowAll || acceptTypes.any { it.startsWith("image/") }
        val allowVideos = allowAll || acceptTypes.any { it.startsWith("video/") }
        return buildList {
            if (allowImages) {
                // The URI and its captureFiles entry are created before the resolveActivity
                // filter, so they exist even if this intent is later dropped.
                cameraImageUri = createCaptureUri("jpg")
                add(
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                        putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    }
                )
            }
            if (allowVideos) {
                cameraVideoUri = createCaptureUri("mp4")
                add(
                    Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
                        putExtra(MediaStore.EXTRA_OUTPUT, cameraVideoUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    }
                )
            }
        }.filter { it.resolveActivity(packageManager) != null }
    }

    /**
     * A random UUID name gives each capture its own file in a cache subdirectory; mkdirs does
     * nothing if the directory already exists. The authority must match a FileProvider declared
     * for this app, or getUriForFile throws.
     */
    fun createCaptureUri(extension: String): Uri {
        val directory = File(cacheDir, "customer-service-capture").apply { mkdirs() }
        val file = File(directory, "${UUID.randomUUID()}.$extension")
        return FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file).also {
            captureFiles[it] = file
        }
    }

    /**
     * Hides the spinner and shows the message in the error container.
     */
    fun showError(message: String) {
        binding.loadingIndicator.isVisible = false
        binding.errorText.text = message
        binding.errorContainer.isVisible = true
    }

    private fun buildServiceUrl(): String {
        // Uses the configured support page, or the built-in URL when none is set. If there is no
        // session, no user, or the id is not positive, the bare page URL is returned.
        val pageUrl = ActivityUtils.supportPageUrl(this) ?: CUSTOMER_SERVICE_URL
        val session = AuthSessionStore(this).loadSession()
        val user = session?.user
        if (user == null || user.id <= 0) {
            return pageUrl
        }

        // URLEncoder uses form encoding, which turns spaces into '+'. Replacing '+' with %20 makes
        // standard percent-decoding read them as spaces. For id 42 the value is "qinghuan_42",
        // which is unchanged.
        val uniqueId = URLEncoder.encode("qinghuan_${user.id}", StandardCharsets.UTF_8.name())
            .replace("+", "%20")
        var head = AvatarUrls.withoutDefaultAvatar(user.avatar)
        if (head.isBlank()) {
            // Gender is trimmed and lowercased before matching, so " Female " matches. Any other
            // value, including an empty one, gets the male default.
            head = when (user.gender.trim().lowercase(Locale.ROOT)) {
                "female", "2", "女", "女生", "woman" -> "https://admin.app.example/assets/avatar/default_female.png"
                else -> "https://admin.app.example/assets/avatar/default_male.png"
            }
        }
        // linkedMapOf keeps insertion order, so the JSON fields come out in this order. The name
        // falls back from nickname to username to a placeholder.
        val customerInfo = linkedMapOf(
            "head" to head,
            "会员ID" to user.id.toString(),
            "名称" to user.nickname.trim().ifBlank { user.username.trim().ifBlank { "未设置昵称" } }
        )
        val customerPayload = URLEncoder.encode(JsonCodec().toJson(customerInfo), StandardCharsets.UTF_8.name())
            .replace("+", "%20")
        // The parameters are joined with '?', so the page URL is expected to carry no query string
        // of its own.
        return "$pageUrl?uniqueId=$uniqueId&customer=$customerPayload"
    }

    override fun onDestroy() {
        // The pending file callback is answered before the WebView is destroyed.
        resetFileChooser(null)
        // Loading stops and the view is blanked, its history cleared and its children removed.
        // destroy() comes last because the WebView cannot be used after it.
        binding.webView.apply {
            stopLoading()
            loadUrl("about:blank")
            clearHistory()
            removeAllViews()
            destroy()
        }
        super.onDestroy()
    }

    private companion object {
        /**
         * The first constant is the fallback chat page; the second is the FileProvider authority
         * used by createCaptureUri.
         */
        const val CUSTOMER_SERVICE_URL = "https://kefu.app.example/chat.html"
        const val FILE_PROVIDER_AUTHORITY = "com.obdavio.qinghuan.fileprovider"
    }
}
