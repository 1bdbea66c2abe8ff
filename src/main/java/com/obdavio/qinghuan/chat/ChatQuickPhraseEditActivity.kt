package com.obdavio.qinghuan.chat

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.feed.ActivityClickListener
import app.tasks.CallbackDispatcher
import com.obdavio.qinghuan.network.QinghuanApiClient

/**
 * Edits the chat quick phrases (extra "phrases", at most three) and submits them for review; the
 * answer is handled by CallbackDispatcher.
 */
class ChatQuickPhraseEditActivity : AppCompatActivity() {
    class Views(val root: ViewGroup, val contentLayout: LinearLayout)

    lateinit var binding: Views
    var modified = false
    private val apiClient by lazy { QinghuanApiClient(this) }
    private val inputs = mutableListOf<EditText>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val phrases = intent.getStringArrayListExtra("phrases").orEmpty().take(MAX_PHRASES)
        val root = FrameLayout(this).apply { setBackgroundColor(Color.WHITE) }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(16))
        }
        val bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        bar.addView(textButton("取消").apply { setOnClickListener(ActivityClickListener(this@ChatQuickPhraseEditActivity, 23)) })
        bar.addView(TextView(this).apply {
            text = "编辑常用语"
            textSize = 17f
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(textButton("提交").apply { setOnClickListener { submit() } })
        content.addView(bar)
        for (index in 0 until MAX_PHRASES) {
            val input = EditText(this).apply {
                hint = "常用语 ${index + 1}"
                setText(phrases.getOrNull(index).orEmpty())
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    override fun afterTextChanged(s: Editable?) {
                        modified = true
                    }
                })
            }
            inputs += input
            content.addView(input)
        }
        root.addView(content)
        setContentView(root)
        binding = Views(root, content)
        modified = false
    }

    private fun submit() {
        if (!binding.contentLayout.isEnabled) return
        val phrases = inputs.map { it.text.toString().trim() }.filter { it.isNotEmpty() }
        binding.contentLayout.isEnabled = false
        apiClient.saveQuickPhrases(phrases, CallbackDispatcher(this, 26))
    }

    private fun textButton(label: String) = TextView(this).apply {
        text = label
        textSize = 15f
        setTextColor(Color.parseColor("#E84D8A"))
        setPadding(dp(8), dp(8), dp(8), dp(8))
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        const val DEFAULT_FLAG = 0
        const val MAX_PHRASES = 3
    }
}
