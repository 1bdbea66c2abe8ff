/*
 * Routes an API response to one of three activities, chosen by mode: 0 merges a page of safety
 * records into SafetyCenterActivity, 1 finishes a stealth-settings save in
 * SocialPreferencesActivity, and any other value applies or rolls back a per-chat stealth change
 * in ChatSettingsActivity. What enabled and payload mean depends on mode. Host, payload and
 * response are all cast without checks, so each constructor call must pair a mode with the
 * matching activity and payload type, or invoke throws ClassCastException. Each branch writes
 * state fields on the host and then re-renders it or hands off to one of its methods.
 */
package app.callbacks

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.feed.ResultCallback2
import com.obdavio.qinghuan.chat.ChatSettingsActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteStealthSettings
import com.obdavio.qinghuan.network.SafetyRecordPage
import com.obdavio.qinghuan.safety.SafetyCenterActivity
import com.obdavio.qinghuan.settings.SocialPreferencesActivity

/**
 * In mode 0, enabled means "replace the list" and payload is an optional completion lambda. In
 * mode 1, enabled and a Set<String> payload are passed on to the activity. Otherwise, enabled
 * picks the success toast and payload is the settings to restore on failure.
 */
class ApiResultHandler(
    private val host: AppCompatActivity,
    private val enabled: Boolean,
    private val payload: Any?,
    private val mode: Int,
) : Function1<Any?, Unit> {

    override fun invoke(response: Any?) {
        when (mode) {
            0 -> {
                val activity = host as SafetyCenterActivity
                val onComplete = payload as (() -> Unit)?
                val recordsResult = response as ApiResult<SafetyRecordPage>
                // The loading flag is cleared before the outcome is checked, so it is reset on
                // both success and failure.
                activity.loading = false
                val rec = activity.records
                when (recordsResult) {
                    is ApiResult.Success -> {
                        // When enabled, this page replaces the current list instead of being
                        // appended to it.
                        if (enabled) rec.clear()
                        // Dedupe: skip record IDs already present
                        val existingIds = mutableSetOf<Any?>()
                        for (existing in rec) { existingIds.add(existing.id) }
                        // Set.add returns false for an ID that is already present, so the filter
                        // also drops repeats inside the incoming page. For example, existing ids
                        // {1, 2} and incoming [2, 3, 3] add only one record, with id 3.
                        val newRecords = recordsResult.value.records.filter { record ->
                            existingIds.add(record.id)
                        }
                        for (record in newRecords) { rec.add(record) }
                        activity.pendingReload = true
                        activity.loadError = ""
                        // The page position comes from the response, and lastPage is stored as the
                        // page count.
                        activity.currentPage = recordsResult.value.currentPage
                        activity.pageCount = recordsResult.value.lastPage
                        recordsResult.value.reportCount
                        recordsResult.value.feedbackCount
                        recordsResult.value.contactSupported
                    }
                    is ApiResult.Failure -> {
                        // On failure the records already loaded stay in place, and only the
                        // message is stored.
                        activity.loadError = recordsResult.error.userMessage
                        // pendingReload is reset only when a replacing load fails and leaves
                        // nothing shown.
                        if (enabled && rec.isEmpty()) activity.pendingReload = false
                    }
                }
                // Re-render only while the status page is shown
                if (activity.pageMode() == ReportReason.STATUS) activity.renderContent()
                // The completion lambda runs last, after any re-render, on both success and
                // failure; a null payload skips it.
                onComplete?.invoke()

            }

            1 -> {
                val activity = host as SocialPreferencesActivity
                val changes = payload as Set<String>
                val result = response as ApiResult<RemoteStealthSettings>
                
                // A result that arrives after the screen is closing or the session is invalid is
                // dropped, and no activity state is touched.
                if (activity.isFinishing || activity.isDestroyed || !activity.isSessionValid()) return

                if (result is ApiResult.Success) {
                    activity.onStealthSaved(result.value, enabled, changes, "")
                } else {
                    val error = (result as ApiResult.Failure).error
                    // On a retryable failure the current stealth settings are fetched again
                    // through ResultCallback2, which carries enabled, changes and the error text.
                    // The saving flag is not changed here.
                    if (SocialPreferencesActivity.isRetryableFailure(error)) {
                        val userMessage = error.userMessage
                        activity.apiClient().stealthSettings(ResultCallback2(activity, enabled, changes, userMessage))
                        return
                    }
                    // A non-retryable failure ends the save and shows the server message.
                    activity.saving = false
                    activity.saveMessage = error.userMessage
                    activity.renderContent()
                }
            }

            else -> {
                val activity = host as ChatSettingsActivity
                val rollbackIsStealth = payload as RemoteStealthSettings
                val result = response as ApiResult<RemoteStealthSettings>
                
                // The in-flight flag is cleared first, so it is reset on both outcomes.
                activity.stealthRequested = false
                if (result is ApiResult.Success) {
                    activity.stealthSettings = result.value
                    Toast.makeText(activity, if (enabled) "已对其隐身" else "已取消对其隐身", Toast.LENGTH_SHORT).show()
                } else {
                    val error = (result as ApiResult.Failure).error
                    // On failure the settings object given as payload is written back as the
                    // current settings.
                    activity.stealthSettings = rollbackIsStealth
                    error.userMessage
                    Toast.makeText(activity, error.userMessage, Toast.LENGTH_LONG).show()
                }
                // The screen is re-rendered on both outcomes.
                activity.renderContent()
            }
        }
    }
}
