// Stand-in for the carrier one-click sign-in SDK (com.mobile.auth.gatewayauth), which can't be
// had. The phone's number is a setting: SharedPreferences file "com.mobile.auth.standin", key
// "mobile". Without a number (no SIM or no mobile data), getLoginToken reports failure "600008".
// With one, it shows a sign-in page (masked number, the app's views and agreement links); the
// sign-in button asks the carrier gateway of the stand-in server (POST {base}api/carrier/one_click_token
// {"mobile"}, base from "qinghuan_endpoint"/"base_url") for a single-use token and hands it over
// as TokenRet JSON (code "600000"); the app's server exchanges it for the number. A gateway
// failure reports "600011"; back reports "700000" (cancelled by the user).
package com.mobile.auth.gatewayauth

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.mobile.auth.gatewayauth.model.TokenRet
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Keeps one shared helper whose setters only store the listener, key text, page config and
 * registered views. getLoginToken reads them all to check its inputs and build a full-screen
 * Dialog page. The sign-in button calls the gateway on a background thread and hands the result
 * back, on the main thread, to the listener that the latest getInstance call set. A new
 * getLoginToken call or quitLoginPage dismisses any page still shown.
 */
class PhoneNumberAuthHelper private constructor(context: Context) {
    // The one instance follows the application of the latest getInstance call.
    private var appContext: Context = context.applicationContext
    private var listener: TokenResultListener? = null
    private var sdkInfo: String = ""
    private var uiConfig: AuthUIConfig? = null
    private val registeredViews = LinkedHashMap<String, AuthRegisterViewConfig>()
    private var userControlsCancel = false
    private var dayLight = true
    private var expandCheckedScope = false
    private var page: Dialog? = null
    private var loading: ProgressBar? = null

    val reporter = PnsReporter()

    fun setAuthListener(value: TokenResultListener?) {
        listener = value
    }

    fun setAuthSDKInfo(info: String) {
        sdkInfo = info
    }

    /**
     * This call does nothing in this stub, and neither do the two privacy remove calls below,
     * whereas the real SDK clears the configs they name; only removeAuthRegisterViewConfig clears
     * anything here.
     */
    fun removeAuthRegisterXmlConfig() = Unit

    fun removeAuthRegisterViewConfig() = registeredViews.clear()

    fun removePrivacyAuthRegisterViewConfig() = Unit

    fun removePrivacyRegisterXmlConfig() = Unit

    fun addAuthRegistViewConfig(id: String, config: AuthRegisterViewConfig) {
        registeredViews[id] = config
    }

    fun setAuthUIConfig(config: AuthUIConfig) {
        uiConfig = config
    }

    fun userControlAuthPageCancel() {
        userControlsCancel = true
    }

    fun setAuthPageUseDayLight(value: Boolean) {
        dayLight = value
    }

    fun expandAuthPageCheckedScope(value: Boolean) {
        expandCheckedScope = value
    }

    /**
     * timeoutMillis is ignored in this stub, so no call ever fails for taking too long, unlike the
     * real SDK, which gives up once the timeout passes.
     */
    fun getLoginToken(context: Context, timeoutMillis: Int) {
        val mobile = appContext.getSharedPreferences("com.mobile.auth.standin", Context.MODE_PRIVATE)
            .getString("mobile", null)?.trim().orEmpty()
        val activity = context as? Activity
        when {
            // Any non-blank text passes in this stub, while the real SDK decodes the key and
            // reports this failure when the key is not valid.
            sdkInfo.isBlank() -> fail("600017", "AppID、Appkey解析失败")
            !mobile.matches(Regex("1[0-9]{10}")) -> fail("600008", "移动网络未开启")
            activity == null || activity.isFinishing -> fail("600002", "唤起授权页失败")
            else -> showPage(activity, mobile)
        }
    }

    fun hideLoginLoading() {
        loading?.visibility = View.GONE
    }

    fun quitLoginPage() {
        val shown = page
        page = null
        loading = null
        if (shown != null && shown.isShowing) shown.dismiss()
    }

    private fun fail(code: String, msg: String) {
        listener?.onTokenFailed(TokenRet(code, msg).toJsonString())
    }

    private fun showPage(activity: Activity, mobile: String) {
        quitLoginPage()
        val config = uiConfig ?: AuthUIConfig.Builder().create()
        val density = activity.resources.displayMetrics.density
        fun px(dp: Int) = (dp * density).toInt()

        val root = RelativeLayout(activity).apply {
            background = config.pageBackgroundDrawable
            if (background == null) setBackgroundColor(if (dayLight) Color.WHITE else Color.BLACK)
        }
        fun bottomParams(width: Int, height: Int, bottomDp: Int) =
            RelativeLayout.LayoutParams(width, height).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                bottomMargin = px(bottomDp)
            }

        root.addView(TextView(activity).apply {
            text = mobile.substring(0, 3) + "****" + mobile.substring(7)
            setTextColor(config.numberColor)
            if (config.numberSizeDp > 0) textSize = config.numberSizeDp.toFloat()
            typeface = config.numberTypeface
            gravity = Gravity.CENTER
        }, bottomParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, config.numFieldOffsetYB))

        root.addView(TextView(activity).apply {
            text = config.sloganText
            setTextColor(config.sloganTextColor)
            if (config.sloganTextSizeDp > 0) textSize = config.sloganTextSizeDp.toFloat()
            gravity = Gravity.CENTER
        }, bottomParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, config.sloganOffsetYB))

        val checkBox = CheckBox(activity).apply { isChecked = config.privacyState }
        val privacyRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = config.protocolGravity.takeIf { it != 0 } ?: Gravity.CENTER
            if (!config.checkboxHidden) addView(checkBox, LinearLayout.LayoutParams(px(config.checkBoxWidth.coerceAtLeast(22)), px(config.checkBoxHeight.coerceAtLeast(22))))
            addView(TextView(activity).apply {
                text = privacyText(activity, config)
                movementMethod = LinkMovementMethod.getInstance()
                setTextColor(config.appPrivacyBaseColor)
                if (config.privacyTextSizeDp > 0) textSize = config.privacyTextSizeDp.toFloat()
                if (expandCheckedScope) setOnClickListener { checkBox.isChecked = !checkBox.isChecked }
            })
        }
        root.addView(privacyRow, bottomParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, config.privacyOffsetYB).apply {
            marginStart = px(config.privacyMargin)
            marginEnd = px(config.privacyMargin)
        })

        val progress = ProgressBar(activity).apply { visibility = View.GONE }
        root.addView(TextView(activity).apply {
            text = config.logBtnText.ifBlank { "本机号码一键登录" }
            setTextColor(config.logBtnTextColor)
            if (config.logBtnTextSizeDp > 0) textSize = config.logBtnTextSizeDp.toFloat()
            typeface = config.logBtnTypeface
            gravity = Gravity.CENTER
            background = config.logBtnBackgroundDrawable
            isClickable = true
            setOnClickListener {
                if (!checkBox.isChecked && !config.checkboxHidden) {
                    if (!config.logBtnToastHidden) {
                        Toast.makeText(activity, "请先阅读并同意服务条款", Toast.LENGTH_SHORT).show()
                    }
                    return@setOnClickListener
                }
                progress.visibility = View.VISIBLE
                isEnabled = false
                val main = Handler(Looper.getMainLooper())
                Thread({
                    val token = runCatching { requestToken(mobile) }.getOrNull()
                    main.post {
                        isEnabled = true
                        if (token.isNullOrBlank()) {
                            progress.visibility = View.GONE
                            fail("600011", "获取token失败")
                        } else {
                            listener?.onTokenSuccess(TokenRet("600000", "获取token成功", token).toJsonString())
                        }
                    }
                }, "one-click-token").start()
            }
        }, bottomParams(ViewGroup.LayoutParams.MATCH_PARENT, px(config.logBtnHeight.coerceAtLeast(40)), config.logBtnOffsetYB).apply {
            marginStart = px(config.logBtnMarginLeftAndRight)
            marginEnd = px(config.logBtnMarginLeftAndRight)
        })
        root.addView(progress, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        })

        for (registered in registeredViews.values) {
            val view = registered.view ?: continue
            (view.parent as? ViewGroup)?.removeView(view)
            registered.customInterface?.let { action -> view.setOnClickListener { action.onClick(activity) } }
            root.addView(view)
        }

        val dialog = object : Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Deprecated("Deprecated in Java")
            override fun onBackPressed() {
                if (userControlsCancel) {
                    fail("700000", "用户取消登录")
                } else {
                    quitLoginPage()
                    fail("700000", "用户取消登录")
                }
            }
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        page = dialog
        loading = progress
        // Unlike the real SDK, the stub never reports "600001" through onTokenSuccess when the
        // page appears, so a listener that waits for that code before hiding its own loading state
        // never gets it.
        dialog.show()
    }

    /** The carrier gateway's single-use token for mobile; throws when it cannot be had. */
    private fun requestToken(mobile: String): String {
        val base = appContext.getSharedPreferences("qinghuan_endpoint", Context.MODE_PRIVATE)
            .getString("base_url", null)?.trim()?.trimEnd('/') ?: error("no gateway")
        val connection = URL("$base/api/carrier/one_click_token").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(JSONObject().put("mobile", mobile).toString().toByteArray(Charsets.UTF_8)) }
            val body = connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            val envelope = JSONObject(body)
            check(envelope.optInt("code") == 1)
            return envelope.getJSONObject("data").getString("token")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Only the app's own two links are built here; the carrier's agreement link, which the real
     * SDK always adds, is left out, so privacyOperatorColor and the vendor prefix and suffix have
     * no effect.
     */
    private fun privacyText(context: Context, config: AuthUIConfig): CharSequence {
        val builder = SpannableStringBuilder(config.privacyBefore)
        val links = listOfNotNull(config.appPrivacyOne, config.appPrivacyTwo)
        links.forEachIndexed { index, (name, url) ->
            if (index > 0) builder.append(config.privacyConectTexts.getOrNull(index - 1) ?: "、")
            val start = builder.length
            builder.append(name)
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // With no protocolAction, a link click does nothing in this stub, whereas the
                    // real SDK opens the agreement in its own web page.
                    val action = config.protocolAction ?: return
                    val intent = Intent(action)
                        .setPackage(config.packageName ?: context.packageName)
                        .putExtra("url", url)
                        .putExtra("name", name.trim('《', '》'))
                    runCatching { context.startActivity(intent) }
                }
            }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(ForegroundColorSpan(config.appPrivacyColor), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        builder.append(config.privacyEnd)
        return builder
    }

    companion object {
        @Volatile
        private var instance: PhoneNumberAuthHelper? = null

        @JvmStatic
        fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelper =
            synchronized(this) {
                (instance ?: PhoneNumberAuthHelper(context).also { instance = it }).also {
                    it.listener = listener
                    it.appContext = context.applicationContext
                }
            }
    }
}
