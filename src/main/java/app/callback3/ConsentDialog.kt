/*
 * Shows one of two modal dialogs, chosen by the constructor and recorded in mode. Mode 0 builds
 * its whole view tree in code: a scrolling notice, a check box that unlocks only after the text
 * has been scrolled to its end, and a confirm button that unlocks only while the box is checked
 * and that runs callback after dismissing. Mode 1 inflates a layout, fills its text and wires its
 * buttons to outside click listeners. The shared fields are typed Any, so readers must branch on
 * mode before casting, as show does when it sizes the window and runs primary.
 */
package app.callback3

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.obdavio.qinghuan.SplashActivity
import com.obdavio.qinghuan.network.AgreeCallback

import app.auth.DialogClickListener
import binding.ViewFinder
import app.splash.DeclineCallback
import app.splash.SplashClickListener
import app.view.ViewAttachHelper

/**
 * Both constructors set the same three fields, so every instance carries them, but what secondary
 * and primary hold depends on mode.
 */
class ConsentDialog : Dialog {

    // 0: purchase risk confirmation, 1: privacy consent
    val mode: Int
    /**
     * Mode 0 runs this after the confirm button dismisses the dialog; mode 1 stores the agree
     * callback here.
     */
    val callback: () -> Unit

    // Mode 0: the consent check box; mode 1: the decline callback
    val secondary: Any

    // Mode 0: the confirm button; mode 1: the callback run once the dialog is shown
    val primary: Any

    constructor(
        context: AppCompatActivity,
        onConfirmed: () -> Unit
    ) : super(context) {

        mode = 0
        this.callback = onConfirmed
        val consentCheckBox = CheckBox(context)
        val confirmButton = TextView(context)
        secondary = consentCheckBox
        primary = confirmButton

        // Must come before setContentView at the end of the constructor, since Android rejects
        // window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val container = LinearLayout(getContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(16))
            background = createRoundedBackground(
                radiusDp = 24,
                fillColor = "#FFFCFE",
                strokeColor = "#E5D7E2"
            )
        }

        container.addView(
            createTextView(
                text = "重要消费风险告知与自愿消费确认",
                textSizeSp = 19f,
                colorHex = "#241D27",
                bold = true
            )
        )

        container.addView(
            createTextView(
                text = "请完整阅读后再确认",
                textSizeSp = 12f,
                colorHex = "#C12476",
                bold = true
            ).apply {
                setPadding(0, dpToPx(5), 0, dpToPx(10))
            }
        )

        // Uses START gravity instead of the helper's CENTER default so that long paragraphs read
        // left-aligned.
        val privacyTextView = createTextView(
            text = "温馨提示：我司提醒您进行平台充值消费，网络交友充值存在极高被骗、财产损失风险，请您理性斟酌！如您仍坚持充值，请完整阅读以下全部条款，勾选同意后方可继续操作。" +
                "\n\n一、事前劝阻事实确认" +
                "\n\n1. 我司已主动、明确提醒您在本社交APP开展充值、打赏、送礼、付费等各类消费行为。" +
                "\n\n2. 我司已完整告知潜在风险：包括网络虚假交友诱导消费、充值款项平台不予退款、遭遇电信网络诈骗、超额消费造成经济压力、借贷消费背负债务等全部隐患，已完全履行警示、劝导义务。" +
                "\n\n3. 您清楚知晓：本次充值是您主动、执意提出，不存在我方诱导、怂恿、欺骗、胁迫、施压等任何促使消费的行为。" +
                "\n\n二、用户自身资格与理性消费承诺" +
                "\n\n1. 本人确认是年满18周岁完全民事行为能力人，精神状态正常，可独立处置个人合法财产，具备独立判断风险的能力。" +
                "\n\n2. 本人承诺本次及后续所有充值行为均为自主理性决策，不存在冲动盲目消费；不会使用网贷、信用卡透支、他人借款等非自有资金充值。" +
                "\n\n3. 本人已自主辨别线上交友对象真伪，自愿甄别平台消费套路，清楚区分正常社交与诈骗陷阱，所有判断结果由本人自行负责。" +
                "\n\n三、风险自负与免责条款" +
                "\n\n1. 一旦完成充值，所有资金损耗、被骗亏损、平台封禁账号、款项无法退回、家庭矛盾、经济压力等一切后果，全部由本人独自承担。" +
                "\n\n2. 无论后续出现后悔消费、遭遇诈骗、经济困难、家人反对等任何情形，本人承诺不会以投诉、诉讼、报警追责、网络诽谤、骚扰纠缠等任何方式要求劝阻方承担赔偿、补偿、协助退款等任何责任。" +
                "\n\n3. 劝阻方无义务为本人的消费损失垫付资金、出面维权、承担法律连带责任。" +
                "\n\n四、电子确认法律效力约定" +
                "\n\n1. 本人勾选下方同意选项，等同于线下签字捺印，代表已逐条通读、完全理解、自愿认可本协议全部内容，无重大误解、欺诈、胁迫情形。" +
                "\n\n2. 本电子确认记录（含勾选时间、账号、对话劝阻记录）可作为公安、法院、调解机构的合法举证材料。" +
                "\n\n3. 若本人事后恶意捏造“被诱导消费、被骗消费”等虚假事实追责劝阻方，劝阻方有权凭本协议追究本人名誉侵权、恶意诉讼的相关赔偿责任（包含律师费、诉讼费、误工费等维权支出）。" +
                "\n\n五、争议解决" +
                "\n\n因本确认协议产生纠纷，协商不成的，由劝阻方所在地人民法院管辖。",
            textSizeSp = 14f,
            colorHex = "#4E444F",
            bold = false,
            gravity = Gravity.START
        ).apply {
            setLineSpacing(dpToPx(4).toFloat(), 1.08f)
            setPadding(dpToPx(4), dpToPx(2), dpToPx(8), dpToPx(12))
        }

        val scrollView = ScrollView(container.context).apply {
            // Stretches the text to at least the viewport height, so short content gives a child
            // no taller than the ScrollView, which the post check below relies on.
            isFillViewport = true
            overScrollMode = android.view.View.OVER_SCROLL_IF_CONTENT_SCROLLS

            background = createRoundedBackground(
                radiusDp = 16,
                fillColor = "#FAF6F9",
                strokeColor = "#EEE3EB"
            )

            setPadding(dpToPx(10), dpToPx(10), dpToPx(4), dpToPx(10))

            addView(
                privacyTextView,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }

        // The scroll area gets exactly this height, the smaller of 430dp and 52% of the screen; at
        // density 3 on a 2400px-tall screen that is min(1290, 1248) = 1248px.
        val scrollMaxHeightPx = minOf(
            dpToPx(430),
            (container.resources.displayMetrics.heightPixels * 0.52f).toInt()
        )

        container.addView(
            scrollView,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                scrollMaxHeightPx
            )
        )

        consentCheckBox.apply {
            text = "请先向下滑动并阅读全部内容"
            textSize = 14f
            setTextColor(Color.parseColor("#817883"))
            // Starts disabled so it cannot be ticked until the scroll listener or the post check
            // below enables it.
            isEnabled = false
            minHeight = dpToPx(50)
            setPadding(0, dpToPx(6), 0, 0)

            // The check box is the only thing that toggles the confirm button, so unchecking it
            // locks the button again.
            setOnCheckedChangeListener { _, checked ->
                confirmButton.isEnabled = checked
                confirmButton.alpha = if (checked) 1f else 0.42f

                text = if (checked) {
                    "我已清楚知晓并自愿消费"
                } else {
                    "请认真勾选知晓协议"
                }

                setTextColor(
                    if (checked) {
                        Color.parseColor("#241D27")
                    } else {
                        Color.parseColor("#817883")
                    }
                )
            }
        }

        container.addView(
            consentCheckBox,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        // Once the button is enabled the bottom check is skipped. Otherwise the bottom counts as
        // reached within 20dp: with a 3000px child, a 1248px viewport and 60px slack at density 3,
        // it fires once scrollY reaches 1692.
        scrollView.setOnScrollChangeListener { scrollableView, _, _, _, _ ->
            if (confirmButton.isEnabled) return@setOnScrollChangeListener

            val buttonView = scrollableView as ScrollView
            val reachBottom =
                buttonView.scrollY + buttonView.height >= buttonView.getChildAt(0).height - dpToPx(20)

            if (reachBottom) {
                consentCheckBox.isEnabled = true
                consentCheckBox.text = "我已清楚知晓并自愿消费"
                consentCheckBox.setTextColor(Color.parseColor("#241D27"))
            }
        }

        // Deferred through post so that the heights compared are measured ones, not the zero
        // heights views report before layout. Without it, text that fits with no scrolling would
        // leave the box locked, because no scroll event ever fires.
        scrollView.post {
            if (scrollView.getChildAt(0).height <= scrollView.height) {
                consentCheckBox.isEnabled = true
                consentCheckBox.text = "我已清楚知晓并自愿消费"
                consentCheckBox.setTextColor(Color.parseColor("#241D27"))
            }
        }

        val buttonRow = LinearLayout(container.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        // Only dismisses; callback is not run on cancel.
        val cancelAction: () -> Unit = { dismiss() }

        val cancelButton: TextView = createTextView(
            text = "取消",
            textSizeSp = 15f,
            colorHex = "#675D69",
            bold = true
        ).apply {
            background = createRoundedBackground(
                radiusDp = 17,
                fillColor = "#F5EFF3",
                strokeColor = "#E8DDE6"
            )

            isClickable = true
            isFocusable = true

            setOnClickListener { cancelAction() }
        }

        // Both buttons use width 0 with weight 1, so they split the row evenly, and the two 6dp
        // margins leave a 12dp gap.
        buttonRow.addView(
            cancelButton,
            LinearLayout.LayoutParams(
                0,
                dpToPx(50),
                1f
            ).apply {
                marginEnd = dpToPx(6)
            }
        )

        confirmButton.apply {
            text = "知晓并确认"
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            // Passes the current typeface so that only the style changes, not the font family.
            setTypeface(typeface, Typeface.BOLD)
            minHeight = dpToPx(50)
            isEnabled = false
            alpha = 0.42f

            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    Color.parseColor("#E23A83"),
                    Color.parseColor("#6EA9F5")
                )
            ).apply {
                cornerRadius = dpToPx(17).toFloat()
            }

            // Dismisses before calling back, so the callback runs with the dialog already closing.
            setOnClickListener {
                if (isEnabled) {
                    dismiss()
                    callback()
                }
            }
        }

        buttonRow.addView(
            confirmButton,
            LinearLayout.LayoutParams(
                0,
                dpToPx(50),
                1f
            ).apply {
                marginStart = dpToPx(6)
            }
        )

        container.addView(
            buttonRow,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(8)
            }
        )

        setContentView(container)

        // Only touches outside are blocked; setCancelable is left at its default, so the back key
        // can still close this mode.
        setCanceledOnTouchOutside(false)

        window?.apply {
            // Clears the default window background so that the rounded corners of the container
            // stay visible.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply {
                dimAmount = 0.58f
            }
        }
    }

    constructor(
        context: SplashActivity,
        onAgree: AgreeCallback,
        onDecline: DeclineCallback,
        onInteractive: DeclineCallback,
    ) : super(context) {

        // Stores the decline callback in secondary and the other callback in primary; show later
        // runs primary only after a cast.
        mode = 1
        this.callback = onAgree
        this.secondary = onDecline
        this.primary = onInteractive

        val view: View = LayoutInflater.from(context).inflate(
            com.obdavio.qinghuan.R.layout.dialog_privacy_consent,
            null,
            false
        )

        // Each required view is looked up in the inflated tree, and a missing one fails at once
        // with an exception naming the resource ID.
        val agreeButton: TextView = ViewFinder.findChildView(view, com.obdavio.qinghuan.R.id.agreeButton)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(com.obdavio.qinghuan.R.id.agreeButton)}"
            )

        val declineButton: TextView = ViewFinder.findChildView(view, com.obdavio.qinghuan.R.id.declineButton)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(com.obdavio.qinghuan.R.id.declineButton)}"
            )

        val privacyContent: TextView = ViewFinder.findChildView(view, com.obdavio.qinghuan.R.id.privacyContent)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(com.obdavio.qinghuan.R.id.privacyContent)}"
            )

        val privacyPolicyButton: TextView = ViewFinder.findChildView(view, com.obdavio.qinghuan.R.id.privacyPolicyButton)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(com.obdavio.qinghuan.R.id.privacyPolicyButton)}"
            )

        val serviceAgreementButton: TextView =
            ViewFinder.findChildView(view, com.obdavio.qinghuan.R.id.serviceAgreementButton)
                ?: throw NullPointerException(
                    "Missing required view with ID: ${view.resources.getResourceName(com.obdavio.qinghuan.R.id.serviceAgreementButton)}"
                )

        // The layout's root must be a LinearLayout, or this cast throws ClassCastException.
        val root = view as LinearLayout

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(root)

        // Unlike mode 0, neither the back key nor an outside touch closes this dialog, so it ends
        // only through the wired buttons.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        privacyContent.text =
            "请您务必仔细阅读并充分理解《服务协议》和《隐私政策》。清欢按功能需要最小化处理账号手机号、昵称头像、生日性别等资料；只有在您主动使用对应功能时，才处理位置、您选择的照片或凭证，以及麦克风和摄像头产生的音视频。账号登录、安全校验、密码找回、手机号换绑和设备管理仅使用 App 私有随机安装 UUID，并提交经过清理的设备厂商、型号、App 版本和 Android 平台；该 UUID 在退出登录、切换账号和账号注销后的本机清理中仍保持稳定，清除 App 数据或卸载后会重新生成。清欢自有设备会话链不读取 IMEI、Android ID、OAID、SIM、序列号或广告标识。首次进入首页或主动使用“附近”时，高德定位 SDK 会处理完成单次定位所需的位置、网络与设备环境信息；清欢仅同步城市名称用于资料展示和后台会员管理，不上传或公开精确坐标，您可在隐私设置中隐藏公开城市。使用一键登录、即时通信、音视频、支付或认证功能时，相应第三方 SDK 可能按其协议处理必要的网络、设备及业务数据。具体 SDK 清单、目的、方式和范围请查看上方《隐私政策》。同意后再使用清欢；不同意可退出。"

        // The two listener types receive different integer codes; what those codes select is up to
        // their classes.
        serviceAgreementButton.setOnClickListener(SplashClickListener(context, 1))

        privacyPolicyButton.setOnClickListener(SplashClickListener(context, 2))

        // Agree and decline go through DialogClickListener with codes 0 and 1 and a reference to
        // this dialog.
        agreeButton.setOnClickListener(DialogClickListener(this@ConsentDialog, 0))

        declineButton.setOnClickListener(DialogClickListener(this@ConsentDialog, 1))

        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply {
                dimAmount = 0.78f
            }
        }
    }

    /**
     * Truncates instead of rounding: 18dp at density 2.625 is 47.25, giving 47px.
     */
    fun dpToPx(value: Int): Int {
        return (value * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed hex string, so every
     * colorHex passed in must parse.
     */
    fun createTextView(
        text: String,
        textSizeSp: Float,
        colorHex: String,
        bold: Boolean,
        gravity: Int = Gravity.CENTER
    ): TextView {
        return TextView(context).apply {
            this.text = text
            this.gravity = gravity

            textSize = textSizeSp
            setTextColor(Color.parseColor(colorHex))

            if (bold) {
                setTypeface(typeface, Typeface.BOLD)
            }
        }
    }

    /**
     * Gives every rounded background a 1dp border in strokeColor, with the corner radius converted
     * from dp.
     */
    fun createRoundedBackground(
        radiusDp: Int,
        fillColor: String,
        strokeColor: String
    ): GradientDrawable {
        return GradientDrawable().apply {
            setColor(Color.parseColor(fillColor))
            cornerRadius = dpToPx(radiusDp).toFloat()
            setStroke(dpToPx(1), Color.parseColor(strokeColor))
        }
    }

    /**
     * super.show runs first in both branches, since the window layout set afterwards only takes
     * effect on a window that has been shown.
     */
    override fun show() {
        when (mode) {
            0 -> {
                super.show()

                // The 24dp is subtracted once from the full width, so the margin on each side is
                // 12dp when the screen is narrower than the cap.
                val horizontalMargin = dpToPx(24)
                val screenWidth = context.resources.displayMetrics.widthPixels

                // At density 3 on a 1080px-wide screen this is min(1116, 1008) = 1008px;
                // coerceAtLeast stops the width from dropping below 1px on very narrow displays.
                val dialogWidth = minOf(
                    dpToPx(372),
                    screenWidth - horizontalMargin
                )

                window?.setLayout(
                    dialogWidth.coerceAtLeast(1),
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            }

            else -> {
                super.show()

                val displayMetrics = context.resources.displayMetrics

                // At density 3 on a 1080×2400 screen the window is 928px wide and min(1680, 1728)
                // = 1680px tall.
                val dialogWidth = (displayMetrics.widthPixels * 0.86f).toInt()
                val dialogHeight = minOf(
                    (560 * context.resources.displayMetrics.density).toInt(),
                    (displayMetrics.heightPixels * 0.72f).toInt()
                )

                window?.setLayout(dialogWidth, dialogHeight)

                window?.decorView?.let { decorView ->
                    ViewAttachHelper.attach(decorView) {
                        // The safe cast yields null when primary is not a function type, and then
                        // nothing is invoked.
                        @Suppress("UNCHECKED_CAST")
                        (primary as? () -> Unit)?.invoke()
                    }
                }
            }
        }
    }
}
