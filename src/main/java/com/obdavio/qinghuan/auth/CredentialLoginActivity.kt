/*
 * Runs a phone-number login screen that switches between SMS-code and password entry in one shared
 * input field. onCreate binds the inflated layout into a PanelBinding, wires the click listeners
 * and an input watcher, then starts in code mode through switchMode. switchMode restyles both tabs
 * and refills the field from the code or password kept for that mode. submitLogin checks the phone
 * and secret, records consent version 6, locks the controls through setLoading and sends the
 * request with a LoginResultCallback. onDestroy cancels the one-click config request and any
 * running countdown.
 */
package com.obdavio.qinghuan.auth

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputFilter
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBindings

import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.LoginRequest
import com.obdavio.qinghuan.network.QinghuanApiClient

import app.feed.InputWatcher

import app.ui.binding.PanelBinding

import prefs.StringFormatter

import app.util3.EdgeToEdgeHelper

import app.splash.RootLayoutWatcher

import app.auth.LegalLinks
import app.auth.LoginModeClickListener
import app.auth.AgreementLinkHandler
import app.auth.LoginResultCallback
import app.auth.LoginMode

import app.insets.WindowInsetsListener

/** Password/code login container. */
class CredentialLoginActivity : AppCompatActivity() {
    companion object { const val DEFAULT_FLAG = 0x0000 }

    var updatingInput = false
    /**
     * Non-null while a resend countdown runs; switchMode keeps the send action disabled in that
     * time, and onDestroy cancels it.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * Remaining seconds; above zero, code mode shows them on the action, e.g. 42 gives "42s".
     */
    var countdownSeconds = 0L
    /**
     * The setter gets its own JVM name because the property's default setter would clash with the
     * setLoading(Boolean) method below.
     */
    @set:JvmName("assignLoading") var loading = false
    var mode = LoginMode.PASSWORD
    /**
     * The code and password are kept apart so each mode gets back what was entered for it;
     * submitLogin sends these fields, not the field's current text.
     */
    var code = ""
    var password = ""
    /**
     * NONE until onCreate starts a one-click config request; onDestroy cancels whichever handle is
     * stored.
     */
    var oneClickRequest = ApiRequestHandle.NONE

    /**
     * Assigned in onCreate before any listener is attached, and every method here reads it.
     */
    lateinit var binding: PanelBinding
    val apiClient by lazy(AgreementLinkHandler(this, 0))
    val windowInsets by lazy(AgreementLinkHandler(this, 1))

    fun switchMode(next: LoginMode) {
        mode = next
        // This local shadows the code field, so the refill at the end uses this.code.
        val code = next == LoginMode.CODE
        binding.subtitleView.setTextColor(getColor(if (code) R.color.white else R.color.auth_text_secondary))
        binding.errorView.setTextColor(getColor(if (code) R.color.auth_text_secondary else R.color.white))
        binding.subtitleView.setTypeface(null, if (code) Typeface.BOLD else Typeface.NORMAL)
        binding.errorView.setTypeface(null, if (code) Typeface.NORMAL else Typeface.BOLD)
        binding.subtitleView.setBackgroundResource(if (code) R.drawable.auth_tab_active_background else android.R.color.transparent)
        binding.errorView.setBackgroundResource(if (code) android.R.color.transparent else R.drawable.auth_tab_active_background)
        // Code mode with 42 seconds left shows "42s", code mode with no countdown offers to send a
        // code, and password mode offers password recovery.
        binding.summaryView.text = when {
            code && countdownSeconds > 0L -> "${countdownSeconds}s"
            code -> "发送验证码"
            else -> "忘记密码"
        }
        // Password mode always enables the action; code mode enables it only when no countdown
        // timer is set.
        binding.summaryView.isEnabled = !code || countDownTimer == null
        binding.inputField.hint = if (code) "请输入验证码" else "请输入密码"
        // The flag stays true from here while the field's type and filters change (the framework
        // sets its text again on those) and while it is refilled from the stored code or
        // password, so the input watcher can tell these from typing.
        updatingInput = true
        binding.inputField.inputType = if (code) {
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_NORMAL
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.inputField.setAutofillHints(if (code) "smsOTPCode" else View.AUTOFILL_HINT_PASSWORD)
        }
        // A code is capped at 6 characters and a password at 64.
        binding.inputField.filters = arrayOf(InputFilter.LengthFilter(if (code) 6 else 64))
        binding.inputField.setText(if (code) this.code else password)
        // Puts the caret after the refilled text, or at 0 if the text is null.
        binding.inputField.setSelection(binding.inputField.text?.length ?: 0)
        updatingInput = false
    }

    /**
     * Locks the login button, both inputs and both tabs so neither mode nor values change while a
     * request is in flight.
     */
    fun setLoading(value: Boolean) {
        loading = value
        val enabled = !value
        binding.footerView.isEnabled = enabled
        binding.secondaryInput.isEnabled = enabled
        binding.inputField.isEnabled = enabled
        binding.subtitleView.isEnabled = enabled
        binding.errorView.isEnabled = enabled
        binding.footerView.text = if (value) "正在登录…" else "登录"
        binding.footerView.alpha = if (value) 0.72f else 1f
    }

    fun submitLogin() {
        // A second tap while a request runs is ignored.
        if (loading) return
        val value = if (mode == LoginMode.CODE) code else password
        val phone = binding.secondaryInput.text.toString()
        val error = when {
            // The phone must be 11 digits starting with 1 and then 3 to 9: "13812345678" passes,
            // "12812345678" fails; checks stop at the first failure.
            !phone.matches(Regex("^1[3-9]\\d{9}$")) -> "请输入正确的手机号"
            // The code is trimmed before the six-digit check, but the untrimmed code field is what
            // gets sent.
            mode == LoginMode.CODE && !StringFormatter.matches("\\d{6}", value.trim()) -> "请输入 6 位验证码"
            // Passwords are checked only for length: "abc12" (5) fails, "abc123" (6) passes.
            mode == LoginMode.PASSWORD && value.length < 6 -> "密码至少需要 6 位"
            else -> null
        }
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            return
        }
        // Stores consent version 6 once the inputs pass, before the request is sent; onCreate
        // later reads this value to decide whether to show the one-click link.
        val preferences = getSharedPreferences("qinghuan_privacy_consent_v1", MODE_PRIVATE)
        preferences.edit().putInt("accepted_version", 6).apply()
        setLoading(true)
        // The phone number is trimmed only here, after the check above ran on the untrimmed text.
        val account = binding.secondaryInput.text.toString().trim()
        // Mode 0 of this callback handles the login result, and mode 1 in onCreate handles the
        // one-click config.
        val callback = LoginResultCallback(this, 0)
        if (mode == LoginMode.CODE) (apiClient as QinghuanApiClient).loginWithCode(account, code, callback)
        else (apiClient as QinghuanApiClient).loginPassword(LoginRequest(account, password), callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
        EdgeToEdgeHelper.setDecorFits(window, false)
        // Inflated with no parent; it becomes the content view once all children are found.
        val view = layoutInflater.inflate(R.layout.activity_credential_login, null, false)
        // Bind the layout's views; a missing one is reported by its resource name.
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(id)))
        val agreementCheck = ViewBindings.findChildViewById<CheckBox>(view, R.id.agreementCheck)
            ?: throw missingView(R.id.agreementCheck)
        val agreementText = ViewBindings.findChildViewById<TextView>(view, R.id.agreementText)
            ?: throw missingView(R.id.agreementText)
        val codeTab = ViewBindings.findChildViewById<TextView>(view, R.id.codeTab)
            ?: throw missingView(R.id.codeTab)
        val credentialAction = ViewBindings.findChildViewById<TextView>(view, R.id.credentialAction)
            ?: throw missingView(R.id.credentialAction)
        val credentialInput = ViewBindings.findChildViewById<EditText>(view, R.id.credentialInput)
            ?: throw missingView(R.id.credentialInput)
        // The root is a FrameLayout and fills two slots of the binding.
        val runtimeRoot = view as FrameLayout
        val credentialScroll = ViewBindings.findChildViewById<ScrollView>(view, R.id.credentialScroll)
            ?: throw missingView(R.id.credentialScroll)
        val loginButton = ViewBindings.findChildViewById<TextView>(view, R.id.loginButton)
            ?: throw missingView(R.id.loginButton)
        val mobileInput = ViewBindings.findChildViewById<EditText>(view, R.id.mobileInput)
            ?: throw missingView(R.id.mobileInput)
        val oneClickLoginLink = ViewBindings.findChildViewById<TextView>(view, R.id.oneClickLoginLink)
            ?: throw missingView(R.id.oneClickLoginLink)
        val passwordTab = ViewBindings.findChildViewById<TextView>(view, R.id.passwordTab)
            ?: throw missingView(R.id.passwordTab)
        val supportLink = ViewBindings.findChildViewById<TextView>(view, R.id.supportLink)
            ?: throw missingView(R.id.supportLink)
        binding = PanelBinding(
            runtimeRoot, agreementCheck, agreementText, codeTab, credentialAction, credentialInput, runtimeRoot,
            credentialScroll, loginButton, mobileInput, oneClickLoginLink, passwordTab, supportLink
        )
        setContentView(runtimeRoot)
        binding.hintView.visibility = View.GONE
        // A "notice" extra is shown as a long toast only when it is not blank.
        intent.getStringExtra("notice")?.takeIf(String::isNotBlank)?.let {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
        ViewCompat.setOnApplyWindowInsetsListener(binding.scrollView, WindowInsetsListener(4))
        // Builds the agreement sentence with two tappable links in white, each handled by its own
        // AgreementLinkHandler.
        binding.titleView.text = LegalLinks.createLinkedText(
            "我已阅读并同意 服务协议 与 隐私政策",
            AgreementLinkHandler(this, 4),
            AgreementLinkHandler(this, 5),
            Color.rgb(255, 255, 255),
        )
        // Needed for the link spans to react to taps; the transparent highlight leaves no coloured
        // box after a tap.
        binding.titleView.movementMethod = LinkMovementMethod.getInstance()
        binding.titleView.highlightColor = Color.TRANSPARENT
        binding.subtitleView.isEnabled = true
        binding.subtitleView.alpha = 1f
        binding.subtitleView.contentDescription = "验证码登录"
        binding.subtitleView.setOnClickListener(LoginModeClickListener(this, 1))
        binding.errorView.setOnClickListener(LoginModeClickListener(this, 2))
        binding.summaryView.setOnClickListener(LoginModeClickListener(this, 3))
        binding.footerView.setOnClickListener(LoginModeClickListener(this, 4))
        binding.hintView.setOnClickListener(LoginModeClickListener(this, 5))
        binding.counterView.setOnClickListener(LoginModeClickListener(this, 0))
        // Attached before switchMode, whose refill runs with updatingInput set to true.
        binding.inputField.addTextChangedListener(InputWatcher(this, 4))
        // The screen opens in code mode.
        switchMode(LoginMode.CODE)
        val accepted = getSharedPreferences("qinghuan_privacy_consent_v1", MODE_PRIVATE)
            .getInt("accepted_version", 0)
        // With consent version 6 or higher recorded, the one-click link is shown; config is
        // fetched only if LegalLinks holds no valid one.
        if (accepted >= 6) {
            binding.hintView.visibility = View.VISIBLE
            if (LegalLinks.getValidConfig() == null) {
                oneClickRequest =
                    (apiClient as QinghuanApiClient).oneClickRuntimeConfig(LoginResultCallback(this, 1))
            }
        }
        (windowInsets as RootLayoutWatcher).watchRootLayout(binding.root)
    }

    override fun onDestroy() {
        // Pending network work and the timer are stopped before the activity is torn down so
        // neither calls back into it later.
        oneClickRequest.cancel()
        countDownTimer?.cancel()
        super.onDestroy()
    }
}
