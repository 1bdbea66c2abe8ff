/*
 * Starts a safety record's detail screen from the given context, passing each field of the
 * RemoteSafetyRecord under its own extra key. The evidence URLs are copied into an ArrayList
 * because putStringArrayListExtra accepts only that type.
 */
package app.format

import android.content.Context
import android.content.Intent
import com.obdavio.qinghuan.network.RemoteSafetyRecord
import com.obdavio.qinghuan.safety.SafetyRecordDetailActivity

/**
 * Opens a safety record's detail screen; the extras are the ones SafetyRecordDetailActivity
 * rebuilds the record from (SafetyRecordSupplier mode 1).
 */
object AmountFormatter {
    /**
     * JvmStatic lets Java callers write AmountFormatter.openSafetyRecordDetail without going
     * through INSTANCE.
     */
    @JvmStatic
    fun openSafetyRecordDetail(context: Context, record: RemoteSafetyRecord) {
        // No FLAG_ACTIVITY_NEW_TASK is set, so callers pass an activity context; Android refuses
        // this kind of start from most non-activity contexts.
        context.startActivity(
            Intent(context, SafetyRecordDetailActivity::class.java)
                .putExtra("record_id", record.id)
                .putExtra("request_id", record.clientRequestId)
                .putExtra("kind", record.kind)
                .putExtra("target", record.targetLabel)
                .putExtra("category", record.category)
                .putExtra("status", record.status)
                .putExtra("created_at", record.createdAt)
                .putExtra("reply", record.reply)
                .putExtra("contact", record.contact)
                .putExtra("content", record.content)
                .putExtra("attachment_count", record.attachmentCount)
                .putExtra("direction", record.direction)
                .putExtra("reporter_id", record.reporterId)
                .putExtra("reporter_nickname", record.reporterNickname)
                .putStringArrayListExtra("evidence_urls", ArrayList(record.evidenceUrls))
        )
    }
}
