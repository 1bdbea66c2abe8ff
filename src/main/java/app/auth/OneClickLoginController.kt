/*
 * Configures and launches the PhoneNumberAuthHelper one-click login page, then reports the outcome
 * through the constructor callbacks. The token goes to onToken, failures reach onUnavailable
 * through fail, and taps on the two added text buttons go to onOtherLogin or onSupport.
 * startOneClickLogin checks the SDK info string, creates the helper with a token listener, turns
 * off its logger and uploads, removes earlier custom views and adds a logo and two buttons. It
 * then applies the page's UI config and finally calls getLoginToken. Every position is derived in
 * dp from the screen height and a computed sheet height, so elements keep their order on any
 * screen size.
 */
package app.auth

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.CustomInterface
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.manager.FeatureManager
import com.obdavio.qinghuan.R
import widget.LogoImageView

class OneClickLoginController(
    private val activity: Activity,
    val onToken: (String) -> Unit,
    private val onUnavailable: (String) -> Unit,
    val onCancelled: () -> Unit,
    val onOtherLogin: () -> Unit,
    private val onSupport: () -> Unit
) {
    /**
     * Kept so fail can hide the loading state and close the page. It stays null until the first
     * helper is created.
     */
    var authHelper: PhoneNumberAuthHelper? = null
    /**
     * Limits onToken to one delivery per start. It is reset at the start of each call.
     */
    var started: Boolean = false

    fun startOneClickLogin(sdkInfo: String) {
        // Rejects a blank string, fewer than 16 or more than 8192 characters, or any control
        // character below 0x20 or DEL, before the SDK is touched.
        if (sdkInfo.isBlank() || sdkInfo.length < 16 || sdkInfo.length > 8192 || sdkInfo.any { it.code < 0x20 || it.code == 0x7f }) {
            onUnavailable("一键登录运行时配置不可用，请使用其他登录方式")
            return
        }
        started = false
        val helper = PhoneNumberAuthHelper.getInstance(
            activity,
            object : TokenResultListener {
                override fun onTokenSuccess(completion: String) {
                    if (started) return
                    started = true
                    onToken(completion)
                }

                // Every failure shows the same message, and the failure string is not inspected.
                override fun onTokenFailed(failure: String) {
                    fail("当前设备不满足本机号码认证条件，请使用其他登录方式")
                }
            }
        )
        if (helper == null) {
            fail("当前设备不满足本机号码认证条件，请使用其他登录方式")
            return
        }
        authHelper = helper
        FeatureManager.getInstance().put("enableReduceNetworkAccess", "true")
        val reporter = helper.reporter
        reporter.setLoggerEnable(false)
        reporter.setUploadEnable(false)
        helper.setAuthSDKInfo(sdkInfo)
        // Clears custom views and XML configs registered earlier, so the views added below are the
        // only custom ones.
        helper.removeAuthRegisterXmlConfig()
        helper.removeAuthRegisterViewConfig()
        helper.removePrivacyAuthRegisterViewConfig()
        helper.removePrivacyRegisterXmlConfig()

        // All vertical offsets are measured in dp from the bottom of the screen.
        val realHeight = activity.resources.configuration.screenHeightDp
        // Half of the screen height minus 56, clamped to at least 248 and at most height minus
        // 222. For 800 dp: (800-56)/2=372, which lies in [248,578], so 372. For 400 dp, 172 rises
        // to 248, since maxOf keeps the range valid.
        val sheetHeight = ((realHeight - 56) / 2).coerceIn(248, maxOf(248, realHeight - 222))
        helper.addAuthRegistViewConfig(
            "qinghuan_logo",
            AuthRegisterViewConfig.Builder().setView(LogoImageView(activity).apply {
                layoutParams = RelativeLayout.LayoutParams(
                    toPx(108),
                    toPx(108)
                ).apply {
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    // For 800 dp with a 372 sheet: 800-(372-220)-108 = 540 dp above the bottom,
                    // the highest element.
                    bottomMargin = toPx(realHeight - (sheetHeight - 220) - 108)
                }
                background = ContextCompat.getDrawable(activity, R.drawable.login_logo_frame)
                setImageResource(R.drawable.qinghuan_app_logo)
                scaleType = ImageView.ScaleType.CENTER_CROP
                clipToOutline = true
                contentDescription = "清欢 Logo"
            }).setRootViewId(0).build()
        )
        helper.addAuthRegistViewConfig(
            "qinghuan_other_login",
            AuthRegisterViewConfig.Builder().setView(
                createButton(realHeight - (sheetHeight + 120) - 48, R.drawable.login_secondary_button, "其他登录方式")
            ).setRootViewId(0)
                .setCustomInterface(CustomInterface { onOtherLogin() }).build()
        )
        helper.addAuthRegistViewConfig(
            "qinghuan_support",
            AuthRegisterViewConfig.Builder().setView(
                createButton(
                    realHeight - (sheetHeight + 174) - 48,
                    android.R.color.transparent,
                    "遇到问题？点击这里联系我们"
                )
            ).setRootViewId(0)
                .setCustomInterface(CustomInterface { onSupport() }).build()
        )
        // With 800 dp and a 372 sheet, the bottom offsets are: number 478, slogan 452, login
        // button 372, privacy text 314. Together with the custom views, this stacks the logo,
        // number, slogan, button, privacy text, other-login button and support link from top to
        // bottom.
        helper.setAuthUIConfig(
            AuthUIConfig.Builder()
                .setPageBackgroundDrawable(
                    ContextCompat.getDrawable(activity, R.drawable.qinghuan_login_background)
                )
                .setStatusBarColor(Color.TRANSPARENT)
                .setBottomNavColor(Color.TRANSPARENT)
                .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                .setLightColor(false)
                .setNavHidden(true)
                .setLogoHidden(true)
                .setNumberColor(Color.WHITE)
                .setNumberSizeDp(30)
                .setNumberTypeface(Typeface.DEFAULT_BOLD)
                .setNumFieldOffsetY_B(realHeight - (sheetHeight - 90) - 40)
                .setSloganText("运营商提供认证服务")
                .setSloganTextColor(0xC9FFFFFF.toInt())
                .setSloganTextSizeDp(14)
                .setSloganOffsetY_B(realHeight - (sheetHeight - 44) - 20)
                .setLogBtnText("一键登录")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnTextSizeDp(18)
                .setLogBtnTypeface(Typeface.DEFAULT_BOLD)
                .setLogBtnHeight(56)
                .setLogBtnMarginLeftAndRight(28)
                .setLogBtnOffsetY_B(realHeight - sheetHeight - 56)
                .setLogBtnBackgroundDrawable(
                    ContextCompat.getDrawable(activity, R.drawable.login_primary_button)
                )
                .setSwitchAccHidden(true)
                .setPrivacyBefore("我已阅读并同意")
                .setPrivacyEnd("")
                .setAppPrivacyOne(
                    "《服务协议》",
                    "qinghuan://legal/service"
                )
                .setAppPrivacyTwo(
                    "《隐私政策》",
                    "qinghuan://legal/privacy"
                )
                .setPrivacyConectTexts(arrayOf("和", "、", "、"))
                .setAppPrivacyColor(0xD9FFFFFF.toInt(), 0xFFFFF0F7.toInt())
                .setPrivacyOperatorColor(0xFFFFF0F7.toInt())
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setPrivacyTextSizeDp(12)
                .setPrivacyOffsetY_B(realHeight - (sheetHeight + 66) - 48)
                .setPrivacyMargin(28)
                .setProtocolGravity(Gravity.CENTER)
                .setCheckboxHidden(false)
                .setCheckBoxWidth(22)
                .setCheckBoxHeight(22)
                .setUncheckedImgDrawable(
                    ContextCompat.getDrawable(activity, R.drawable.auth_sdk_checkbox_unchecked)
                )
                .setCheckedImgDrawable(
                    ContextCompat.getDrawable(activity, R.drawable.auth_sdk_checkbox_checked)
                )
                .setPrivacyState(false)
                .setLogBtnToastHidden(false)
                .setPrivacyAlertIsNeedShow(false)
                .setProtocolAction("com.obdavio.qinghuan.action.ONE_CLICK_PROTOCOL")
                .setPackageName(activity.packageName)
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .create()
        )
        helper.userControlAuthPageCancel()
        helper.setAuthPageUseDayLight(false)
        helper.expandAuthPageCheckedScope(true)
        // The token request starts last, after every view and UI setting is in place. Its result
        // comes back through the listener created above.
        helper.getLoginToken(activity, 60_000)
    }

    /**
     * Calls are null-safe because fail can run before any helper has been stored.
     */
    fun fail(message: String) {
        authHelper?.hideLoginLoading()
        authHelper?.quitLoginPage()
        onUnavailable(message)
    }

    /**
     * Builds a full-width text button, 48 dp tall, with 28 dp side margins, placed bottomMarginDp
     * above the bottom. A transparent background gives 13sp plain text, and any other background
     * gives 16sp bold.
     */
    private fun createButton(
        bottomMarginDp: Int,
        backgroundRes: Int,
        text: String
    ): TextView = TextView(activity).apply {
        layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            toPx(48)
        ).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            marginStart = toPx(28)
            marginEnd = toPx(28)
            bottomMargin = toPx(bottomMarginDp)
        }
        gravity = Gravity.CENTER
        this.text = text
        setTextColor(Color.WHITE)
        textSize = if (backgroundRes == android.R.color.transparent) 13f else 16f
        if (backgroundRes != android.R.color.transparent) {
            setTypeface(typeface, Typeface.BOLD)
        }
        setBackgroundResource(backgroundRes)
        isClickable = true
        isFocusable = true
        minHeight = toPx(44)
    }

    /**
     * Truncates toward zero. For example, 108 dp at density 2.75 becomes 297 px.
     */
    private fun toPx(dp: Int): Int = (dp * activity.resources.displayMetrics.density).toInt()

}
