/*
 * Builds a two-field identity form in code inside the inflated ActivityBinding layout, checks the
 * entries locally and hands them to RealNameVerificationPresenter. The submitting flag drives the
 * form. submit sets it and calls rebuildForm, which recreates every view from scratch while
 * carrying the typed text over, and the presenter callback clears it and rebuilds again. onStop
 * wipes both fields unless a submit is pending or the activity is only being recreated.
 */
package com.obdavio.qinghuan.profile

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.toColorInt
import app.profile.RealNameSubmitAction
import app.ui.widget.createCardLayout
import app.ui.widget.createEditTextDefault
import app.ui.widget.createGreetButton
import app.ui.widget.createStyledTextViewDefault
import app.ui.widget.setMarginsDpDefault
import com.obdavio.qinghuan.network.QinghuanApiClient
import databinding.ActivityBinding

/**
 * Collects a real name and an ID number; RealNameSubmitAction checks them locally and, once confirmed,
 * submits them for review. It returns RESULT_OK only on success.
 */
class RealNameVerificationActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBinding

    /**
     * Built on first use; uiExecutor drops callbacks once the activity is finishing or destroyed,
     * so a late result never reaches views that are gone.
     */
    private val presenter by lazy {
        RealNameVerificationPresenter(
            clientProvider = { QinghuanApiClient.fromAssets(this) },
            uiExecutor = { command -> if (!isFinishing && !isDestroyed) runOnUiThread(command) }
        )
    }
    /**
     * Set for the length of a presenter request; it blocks re-entry into submit and keeps onStop
     * from clearing the fields during the request.
     */
    var submitting: Boolean = false
    /**
     * Replaced with a fresh view on every rebuildForm, and null only before the first build.
     */
    var nameInput: EditText? = null
    var idInput: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.backView.setOnClickListener { finish() }
        binding.titleView.text = "实名认证"
        binding.subtitleView.text = "阿里云身份证二要素校验"
        binding.contentLayout.setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(40))
        rebuildForm()
    }

    override fun onStop() {
        super.onStop()
        // Identity data is not kept once the screen leaves the foreground.
        if (!isChangingConfigurations && !submitting) {
            nameInput?.text?.clear()
            idInput?.text?.clear()
        }
    }

    fun rebuildForm() {
        // The text is read before removeAllViews discards the old inputs, so a rebuild keeps what
        // the user typed.
        val preservedName = nameInput?.text?.toString().orEmpty()
        val preservedIdentityNumber = idInput?.text?.toString().orEmpty()
        binding.contentLayout.removeAllViews()

        binding.contentLayout.addView(
            createCardLayout(18, this).apply {
                addView(createStyledTextViewDefault(this@RealNameVerificationActivity, "请确认身份信息", 21f, null, 0, 40))
                addView(
                    createStyledTextViewDefault(
                        this@RealNameVerificationActivity,
                        "姓名和身份证号仅随本次 HTTPS 请求提交给清欢平台，不写入本机缓存、日志或截图。",
                        13f,
                        "#756B78",
                        0,
                        48
                    ).apply {
                        setPadding(0, dpToPx(8), 0, dpToPx(14))
                    }
                )
                addView(
                    createEditTextDefault(
                        this@RealNameVerificationActivity,
                        "请输入真实姓名",
                        InputType.TYPE_CLASS_TEXT,
                        0,
                        8
                    ).apply {
                        filters = arrayOf(InputFilter.LengthFilter(30))
                        setText(preservedName)
                        // With state saving off, the framework does not store the text in the
                        // instance state; only the preserved strings carry it across rebuilds.
                        isSaveEnabled = false
                        // Both fields are disabled while a request runs, because rebuildForm reads
                        // submitting.
                        isEnabled = !submitting
                        nameInput = this
                    }
                )
                addView(
                    createEditTextDefault(
                        this@RealNameVerificationActivity,
                        "请输入身份证号",
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                        0,
                        8
                    ).apply {
                        // 18 matches the longer of the two lengths the regex in submit accepts.
                        filters = arrayOf(InputFilter.LengthFilter(18))
                        setText(preservedIdentityNumber)
                        isSaveEnabled = false
                        isEnabled = !submitting
                        idInput = this
                        setMarginsDpDefault(this, 12, 0, 4)
                    }
                )
            }
        )

        binding.contentLayout.addView(
            createGreetButton(
                this,
                if (submitting) "正在校验并提交…" else "校验并提交审核"
            ) { submit() }.apply {
                setOnClickListener { RealNameSubmitAction(this@RealNameVerificationActivity, 1)() }
                isEnabled = !submitting
                alpha = if (submitting) 0.62f else 1f
                setMarginsDpDefault(this, 18, 0, 4)
            }
        )
    }

    private fun submit() {
        if (submitting) return

        val currentNameInput = nameInput
        val currentIdInput = idInput
        val displayName = currentNameInput?.text?.toString()?.trim().orEmpty()
        val identityNumber = currentIdInput?.text?.toString()?.trim().orEmpty().uppercase()
        // Accepts 17 digits followed by a digit or X, or exactly 15 digits; a lowercase x passes
        // because of the uppercase call, while 16 digits or a letter elsewhere fails.
        val idLooksValid = Regex("(^\\d{17}[0-9X]$)|(^\\d{15}$)").matches(identityNumber)

        // Swaps the field's background for a shape with a different stroke colour; a null target
        // is ignored.
        fun markInvalid(target: EditText?) {
            target ?: return
            target.background = GradientDrawable().apply {
                cornerRadius = dpToPx(8).toFloat()
                setColor("#FFF8F4".toColorInt())
                setStroke(dpToPx(1), "#FF6B63".toColorInt())
            }
        }

        // Both fields are reset on every attempt, so a field corrected since the last attempt
        // loses its mark.
        listOf(currentNameInput, currentIdInput).forEach { input ->
            input?.background = GradientDrawable().apply {
                cornerRadius = dpToPx(8).toFloat()
                setColor("#FFF8F4".toColorInt())
                setStroke(dpToPx(1), "#D52011".toColorInt())
            }
        }

        // The name is checked first, so at most one field is marked per attempt.
        if (displayName.isBlank()) {
            markInvalid(currentNameInput)
            Toast.makeText(this, "请填写真实姓名", Toast.LENGTH_SHORT).show()
            return
        }
        if (!idLooksValid) {
            markInvalid(currentIdInput)
            Toast.makeText(this, "请填写有效的 18 位或 15 位身份证号", Toast.LENGTH_SHORT).show()
            return
        }

        // The flag is set and the form is rebuilt before the request, so the button shows its
        // progress label and stays disabled until the callback.
        submitting = true
        rebuildForm()
        presenter.submit(displayName, identityNumber) { message ->
            submitting = false
            rebuildForm()
            // Success is recognised only by exact equality with this message; any other string
            // counts as failure, and the user stays on the form with the fields kept.
            if (message == "申请已提交") {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Same conversion as in the photo viewer: the value is scaled by density and any fraction is
     * truncated.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    companion object {
        const val PLACEHOLDER_INT = 0
    }
}
