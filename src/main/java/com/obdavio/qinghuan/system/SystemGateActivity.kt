/*
 * Runs the full-screen gate shown when an update is required. onCreate closes the activity unless
 * the lazily resolved gate state is UPDATE_REQUIRED and version details exist; otherwise it builds
 * a centred card with the icon, new version name, release notes, an action button, a hidden
 * progress bar and a status footer. The view fields are captured while building the card so later
 * steps can update them. handleDownloadedFile takes a downloaded package through a file check, an
 * install-permission check, a saved pending-install record and the system installer. onResume
 * continues the install once permission is granted, and onStop cancels any download.
 */
package com.obdavio.qinghuan.system

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.i0_2

import com.bumptech.glide.c_2
import com.obdavio.qinghuan.network.AgreeCallback
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.AppVersionInfo

import app.feed.ActivityClickListener

import databinding.ActivityBinding

import update.AccostCallback
import update.AccostValidator

import app.splash.RootLayoutWatcher

import install.LocationCallback

import app.ui.widget.createCardLayout
import app.ui.widget.createGreetButton
import app.ui.widget.createStyledTextView
import app.ui.widget.createStyledTextViewDefault
import app.ui.widget.setMarginsDpDefault

import prefs.StringFormatter

import java.io.File

class SystemGateActivity : AppCompatActivity() {

    companion object {

        const val DEFAULT_VALUE = 0
    }

    /**
     * Assigned only after the gate check in onCreate passes; reading it in an activity that
     * finished early would throw UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityBinding

    /**
     * Each of these Lazy values runs its initializer on first .value and caches the result;
     * callers cast it to the type they need, such as RootLayoutWatcher here or AccostCallback for
     * gateState.
     */
    val statusBarController: Lazy<Any?> = lazy(AccostValidator(this, 0))

    val installHelper: Lazy<Any?> = lazy(AccostValidator(this, 1))

    /**
     * Handle for the running download, or NONE when idle; onStop cancels it and puts NONE back.
     */
    var downloadRequest: ApiRequestHandle = ApiRequestHandle.NONE

    val gateState: Lazy<Any?> = lazy(AccostValidator(this, 2))

    val versionInfo: Lazy<Any?> = lazy(AccostValidator(this, 3))
    /**
     * Incremented on every onStop.
     */
    var stopCount = DEFAULT_VALUE

    /**
     * Read by onStop to decide whether the download UI must be reset.
     */
    var downloading = false

    /**
     * This and statusText are set only when version details exist; otherwise they stay null and
     * every ?. update does nothing.
     */
    var actionButton: TextView? = null

    var statusText: TextView? = null

    var progressBar: ProgressBar? = null

    var progressLabel: TextView? = null

    /**
     * The package that onResume hands back to handleDownloadedFile after install permission is
     * granted.
     */
    var pendingFile: File? = null

    /**
     * Set when the user is sent to the install-permission screen, so onResume knows to retry the
     * install.
     */
    var awaitingInstallPermission = false


    /**
     * Converts dp to pixels, truncating: 8 dp at density 2.625 gives 21.0 → 21 px, and 420 dp at
     * 2.0 gives 840 px.
     */
    fun dpToPx(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    fun currentVersionInfo(): AppVersionInfo? {
        return versionInfo.value as AppVersionInfo?
    }

    fun handleDownloadedFile(file: File) {
        // isFile is false for a missing path or a directory. Clearing pendingFile stops onResume
        // from retrying with it.
        if (!file.isFile) {
            pendingFile = null
            statusText?.text = "更新包已失效，请重新下载。"
            actionButton?.text = "重新下载并校验"
            return
        }

        // From Android 8 each app needs its own permission to install packages, so without it the
        // user is sent to this package's settings page instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            awaitingInstallPermission = true
            statusText?.text = "请允许清欢安装更新，返回后将自动打开安装页面。"
            actionButton?.text = "允许安装更新"
            // If no activity can handle the settings intent, a toast is shown instead of crashing.
            runCatching {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + packageName)
                    )
                )
            }.onFailure {
                Toast.makeText(
                    this,
                    "无法打开安装权限设置，请在系统设置中允许清欢安装应用",
                    Toast.LENGTH_LONG
                ).show()
            }
            // Stops here; onResume resumes the install when the user returns with permission
            // granted.
            return
        }

        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Lets the installer read the content URI without having file access of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val version = currentVersionInfo()
        // A null result here, or missing version info, skips the install and falls through to the
        // save-failure message.
        val archive = c_2.w(this, file)
        if (version != null && archive != null) {
            val installStore = LocationCallback(this)
            // commit() writes synchronously and returns whether it succeeded, so the installer
            // opens only after the pending fingerprint, install time, version code and version
            // name are stored.
            val saved = installStore.prefs.edit()
                .putString("pending_fingerprint", LocationCallback.fingerprintOf(version))
                .putLong("pending_installed_at", installStore.currentInstall().installedAt)
                .putLong("pending_version_code", archive.versionCode)
                .putString("pending_version_name", archive.versionName)
                .commit()
            if (saved) {
                runCatching { startActivity(installIntent) }
                    .onSuccess { statusText?.text = "请在系统安装页面完成清欢更新。" }
                    .onFailure {
                        statusText?.text = "无法打开系统安装页面，请重试。"
                        Toast.makeText(this, "无法打开系统安装页面", Toast.LENGTH_LONG).show()
                    }
                return
            }
        }
        // Reached when version info or the archive result is null, or when the commit failed.
        statusText?.text = "无法保存安装状态，请重试。"
        Toast.makeText(this, "无法准备系统安装", Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-update gate, or missing version details, closes the activity before any layout is
        // inflated.
        val gate = gateState.value as AccostCallback?
        // Only the update-required gate is shown, and only once update details are available.
        if (gate != AccostCallback.UPDATE_REQUIRED || currentVersionInfo() == null) {
            finish()
            return
        }

        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // INVISIBLE keeps the hint's space in the layout, while GONE removes the footer entirely.
        binding.hintText.visibility = View.INVISIBLE
        binding.footerText.visibility = View.GONE
        // Registers a back-press callback tied to this activity's lifecycle.
        onBackPressedDispatcher.addCallback(this, i0_2(this, 7))
        // Cannot fail here, because the check above already required UPDATE_REQUIRED.
        val state = requireNotNull(gateState.value as AccostCallback?)
        binding.titleText.text = state.title
        binding.messageText.text = state.message
        binding.contentContainer.gravity = Gravity.CENTER
        binding.contentContainer.addView(
            createCardLayout(22, this@SystemGateActivity).apply {
                gravity = Gravity.CENTER
                // At density 2.0 the card is at least 840 px tall.
                minimumHeight = dpToPx(420)
                addView(
                    createStyledTextView(
                        this@SystemGateActivity,
                        state.icon,
                        34f,
                        "#D92F79",
                        bold = true,
                        gravity = Gravity.CENTER
                    ),
                    LinearLayout.LayoutParams(dpToPx(72), dpToPx(72))
                )
                addView(
                    createStyledTextView(
                        this@SystemGateActivity,
                        state.title,
                        12f,
                        "#D92F79",
                        bold = true,
                        gravity = Gravity.CENTER
                    ).apply {
                        setMarginsDpDefault(this, 18, 0, 4)
                    }
                )
                val version = currentVersionInfo()
                // With version details, the headline is the prefix joined to latestVersionName,
                // e.g. "2.1.0" gives "请升级到清欢 2.1.0"; the state's own headline and description are
                // the fallback.
                val visibleTitle = if (version != null) StringFormatter.concat("请升级到清欢 ", version.latestVersionName) else state.headline
                val visibleBody = if (version != null) version.releaseNotes else state.description
                addView(
                    createStyledTextViewDefault(
                        this@SystemGateActivity,
                        visibleTitle,
                        25f,
                        null,
                        Gravity.CENTER,
                        8
                    ).apply {
                        setMarginsDpDefault(this, 8, 0, 4)
                    }
                )
                addView(
                    createStyledTextViewDefault(
                        this@SystemGateActivity,
                        visibleBody,
                        14f,
                        "#6E6570",
                        Gravity.CENTER,
                        16
                    ).apply {
                        setMarginsDpDefault(this, 12, 0, 4)
                    }
                )
                // Only this button is kept as actionButton, so download and install steps can
                // change its label and enabled state.
                val button = createGreetButton(
                    this@SystemGateActivity,
                    state.actionLabel,
                    AgreeCallback(this@SystemGateActivity, state, 12)
                ).apply {
                    if (version != null) {
                        actionButton = this
                    }
                    setMarginsDpDefault(this, 24, 0, 4)
                }
                addView(button)
                if (version != null) {
                    // Horizontal bar, 0–100, initially indeterminate and hidden until a download
                    // reports progress.
                    progressBar = ProgressBar(
                        this@SystemGateActivity,
                        null,
                        android.R.attr.progressBarStyleHorizontal
                    ).apply {
                        max = 100
                        progress = 0
                        isIndeterminate = true
                        progressTintList = ColorStateList.valueOf(Color.parseColor("#D92F79"))
                        indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#D92F79"))
                        progressBackgroundTintList = ColorStateList.valueOf(Color.parseColor("#F3DCE7"))
                        visibility = View.GONE
                        setMarginsDpDefault(this, 14, 0, 4)
                        // ProgressBar is not a ViewGroup, so this addView goes to the enclosing
                        // card: full width (-1) and 8 dp tall.
                        addView(this, LinearLayout.LayoutParams(-1, dpToPx(8)))
                    }
                    progressLabel = createStyledTextViewDefault(
                        this@SystemGateActivity,
                        "",
                        12f,
                        "#6E6570",
                        Gravity.CENTER,
                        16
                    ).apply {
                        visibility = View.GONE
                        setMarginsDpDefault(this, 8, 0, 4)
                        // Also added to the card, below the progress bar.
                        addView(this)
                    }
                }
                if (state == AccostCallback.ACCOUNT_BLOCKED) {
                    addView(
                        createStyledTextView(
                            this@SystemGateActivity,
                            "返回登录",
                            14f,
                            "#5B5260",
                            bold = true,
                            gravity = Gravity.CENTER
                        ).apply {
                            minimumHeight = dpToPx(48)
                            isClickable = true
                            isFocusable = true
                            setOnClickListener(ActivityClickListener(this@SystemGateActivity, 10))
                            setMarginsDpDefault(this, 8, 0, 4)
                        }
                    )
                }
            },
            LinearLayout.LayoutParams(-1, -2)
        )
        // With version details, this footer becomes statusText and later shows download and
        // install messages.
        val footer = createStyledTextViewDefault(
            this@SystemGateActivity,
            if (currentVersionInfo() != null)
                "更新包仅通过 HTTPS 下载，并在安装前校验体积上限、清欢包名和当前应用签名。"
            else
                "仅限 Debug QA：不连接更新、账号或同步服务。",
            12f,
            "#817883",
            Gravity.CENTER,
            16
        ).apply {
            if (currentVersionInfo() != null) {
                statusText = this
            }
            setMarginsDpDefault(this, 18, 0, 4)
        }
        // After the footer, the status-bar controller is made to watch the root layout; its cast
        // throws if the lazy value is not a RootLayoutWatcher.
        binding.contentContainer.addView(footer)
        (statusBarController.value as RootLayoutWatcher).watchRootLayout(binding.root)
    }

    override fun onResume() {
        super.onResume()
        if (!awaitingInstallPermission) return
        // If permission is still denied, the flag stays set and the next resume checks again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()) {
            awaitingInstallPermission = false
            // The flag is cleared first; if the file is gone or was never set, nothing is retried.
            pendingFile?.takeIf(File::isFile)?.let(::handleDownloadedFile)
        }
    }

    /**
     * wasDownloading is read before the reset below clears downloading.
     */
    override fun onStop() {
        val wasDownloading = downloading
        stopCount += 1
        // Cancels the request, then stores NONE so later cancels touch no old handle.
        downloadRequest.cancel()
        downloadRequest = ApiRequestHandle.NONE
        downloading = false
        // The UI is reset only when a download was interrupted: the button is re-enabled at full
        // opacity and the progress views are hidden.
        if (wasDownloading) {
            actionButton?.apply {
                isEnabled = true
                alpha = 1f
                text = "重新下载并校验"
            }
            statusText?.text = "安全下载已取消并清理；请重新下载并校验。"
            progressBar?.visibility = View.GONE
            progressLabel?.visibility = View.GONE
        }
        super.onStop()
    }

}
