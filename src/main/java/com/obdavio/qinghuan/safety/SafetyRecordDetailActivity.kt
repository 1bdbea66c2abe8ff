/*
 * Shows one safety record, either a report or a feedback entry, as a read-only card of labelled
 * rows, and offers a withdraw button for the user's own pending items. onCreate inflates the
 * binding, reads the lazily built record, and appends one card to contentContainer. Which rows
 * appear depends on the record's kind, its direction and which fields are filled. Every row comes
 * from createInfoRow, so blank values show a placeholder instead of an empty line. The withdraw
 * button is kept in withdrawView, and its click runs SafetyRecordSupplier in mode 2.
 */
package com.obdavio.qinghuan.safety

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.obdavio.qinghuan.network.RemoteSafetyRecord

import databinding.ActivityBinding

import app.callbacks.SafetyCategories
import app.callbacks.SafetyRecordSupplier
import app.feed.ClickDispatcher

import app.ui.widget.createCardLayout
import app.ui.widget.createGreetButton
import app.ui.widget.createStyledTextViewDefault
import app.ui.widget.setMarginsDpDefault

import java.util.Locale

class SafetyRecordDetailActivity : AppCompatActivity() {
    lateinit var binding: ActivityBinding
    @JvmField
    val apiClient = lazy(SafetyRecordSupplier(this, 0))
    /**
     * Built lazily from the launch arguments on first access (SafetyRecordSupplier mode 1).
     */
    val record: RemoteSafetyRecord by lazy { SafetyRecordSupplier(this, 1).invoke() as RemoteSafetyRecord }
    @JvmField
    var withdrawView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.backView.setOnClickListener { finish() }
        // Any kind other than "report" gets the feedback titles here and on the next line.
        binding.titleView.text = if (record.kind == "report") "社区安全" else "意见与建议"
        binding.detailTitleView.text = if (record.kind == "report") "举报详情" else "反馈详情"
        binding.hiddenView.visibility = View.GONE

        binding.contentContainer.addView(createCardLayout(16, this).also { card ->
            card.addView(createStyledTextViewDefault("${SafetyCategories.kindLabel(record.kind)}详情", 18f, null, 0, 40))
            card.addView(createInfoRow("类型", SafetyCategories.kindLabel(record.kind)))
            card.addView(createInfoRow("对象", record.targetLabel))
            // The category row is resolved from both the kind and the stored category code.
            card.addView(createInfoRow("分类", SafetyCategories.keyForCode(record.kind, record.category)))
            card.addView(createInfoRow("状态", SafetyCategories.statusLabel(record.status)))
            card.addView(createInfoRow("提交时间", record.createdAt))
            // Reporter identity is shown only on reports this user received, not on ones they
            // sent.
            if (record.kind == "report" && record.direction == "received") {
                card.addView(createInfoRow("举报人", record.reporterNickname))
                card.addView(createInfoRow("举报人清欢 ID", record.reporterId))
            }
            if (record.content.isNotBlank()) card.addView(createInfoRow("内容", record.content))
            if (record.kind == "feedback" && record.contact.isNotBlank()) card.addView(createInfoRow("联系方式", record.contact))
            // Evidence URLs take precedence, so the attachment count appears only when there are
            // no URLs.
            if (record.evidenceUrls.isNotEmpty()) {
                // Rows are numbered from 1, so the second URL is labelled "截图证据 2".
                record.evidenceUrls.forEachIndexed { index, url ->
                    card.addView(createInfoRow("截图证据 ${index + 1}", "点击查看").also { row ->
                        row.isClickable = true
                        row.isFocusable = true
                        row.setTextColor(android.graphics.Color.parseColor("#C12476"))
                        row.setOnClickListener(ClickDispatcher(this, url, 12))
                    })
                }
            } else if (record.attachmentCount > 0) {
                card.addView(createInfoRow("附件", "${record.attachmentCount} 张"))
            }
            if (record.reply.isNotBlank()) card.addView(createInfoRow("后台回复", record.reply))
        })

        // The button appears only for the user's own report or feedback whose trimmed, lowercased
        // status is "pending", so a status of " Pending " also qualifies.
        if ((record.kind == "report" || record.kind == "feedback") &&
            record.direction != "received" &&
            record.status.trim().lowercase(Locale.ROOT) in setOf("pending")
        ) {
            withdrawView = createGreetButton(
                this,
                if (record.kind == "report") "撤销投诉" else "撤销反馈"
            ) {
                SafetyRecordSupplier(this, 2).invoke()
            }
            // withdrawView was assigned just above, so requireNotNull cannot fail here.
            val button = requireNotNull(withdrawView)
            button.setMarginsDpDefault(20, 0, 4)
            binding.contentContainer.addView(button)
        }
    }

    /**
     * Builds a "label：value" row and puts a placeholder in place of a blank value.
     */
    fun createInfoRow(label: String, value: String): TextView {
        val text = "$label：${value.ifBlank { "暂无" }}"
        return createStyledTextViewDefault(text, 14f, "#5F5662", 16, 16).also {
            // 48dp is converted to pixels, so at a density of 2.75 minHeight becomes 132.
            it.minHeight = (48 * resources.displayMetrics.density).toInt()
        }
    }


    companion object {
        const val ZERO_INDEX = 0
    }
}
