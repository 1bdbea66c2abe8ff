package app.format

import android.content.Context
import android.content.Intent
import com.obdavio.qinghuan.network.RemoteSafetyRecord
import com.obdavio.qinghuan.safety.SafetyRecordDetailActivity

/** Opens the detail page of one safety record (report or feedback), handing its fields as extras. */
object AmountFormatter {
    @JvmStatic
    fun openSafetyRecordDetail(context: Context, record: RemoteSafetyRecord) {
        context.startActivity(
            Intent(context, SafetyRecordDetailActivity::class.java)
                .putExtra("id", record.id)
                .putExtra("kind", record.kind)
                .putExtra("direction", record.direction)
                .putExtra("status", record.status)
                .putExtra("category", record.category)
                .putExtra("target_label", record.targetLabel)
                .putExtra("content", record.content)
                .putExtra("reply", record.reply)
                .putExtra("contact", record.contact)
                .putExtra("reporter_id", record.reporterId)
                .putExtra("reporter_nickname", record.reporterNickname)
                .putExtra("created_at", record.createdAt)
                .putExtra("updated_at", record.updatedAt)
                .putStringArrayListExtra("evidence_urls", ArrayList(record.evidenceUrls)),
        )
    }
}
