package app.web

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.ContextCompat
import android.view.View
import com.obdavio.qinghuan.support.CustomerServiceActivity

/**
 * Chrome client of the support page: shows load progress and serves the page's file inputs,
 * asking for the camera permission first when it is missing.
 */
class WebChromeHandler(val activity: CustomerServiceActivity, val kind: Int) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        activity.binding.loadingIndicator.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        // An earlier request still waiting is answered with nothing before the new one is kept.
        activity.resetFileChooser(null)
        activity.filePathCallback = filePathCallback
        activity.fileChooserParams = fileChooserParams
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            activity.openFileChooser(fileChooserParams, true)
        } else {
            runCatching { activity.captureLauncher.launch(Manifest.permission.CAMERA) }
                .onFailure { activity.openFileChooser(fileChooserParams, false) }
        }
        return true
    }
}
