/*
 * Holds per-activity state for safety submissions: the API client, report and feedback request
 * slots, a main-thread handler, flags and the open dialog. readEvent sends a read call for a
 * remote event and reuses one stored request key per event id. reset clears the flags, removes the
 * pending hideRunnable, cancels both slots and dismisses the dialog.
 */
package app.callbacks

import app.tasks.MultiCaseFunction
import app.ui.widget.StyledDialog
import app.util.RequestKeys
import app.web.TaskDispatcher
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteSafetyEvent
import prefs.StringFormatter
import java.util.Locale

class SafetyEventController(val activity: AppCompatActivity) {
    val handler: Handler = Handler(Looper.getMainLooper())
    @JvmField val apiClient: QinghuanApiClient = QinghuanApiClient(activity.applicationContext)
    val reportSlot: ApiRequestSlot = ApiRequestSlot()
    @JvmField val feedbackSlot: ApiRequestSlot = ApiRequestSlot()
    val eventIds: LinkedHashSet<String> = LinkedHashSet<String>()
    /**
     * Despite its name, this map is keyed by event id and holds the request key that readEvent
     * sends.
     */
    val uploadedUrls: LinkedHashMap<String, String> = LinkedHashMap<String, String>()
    var timeoutScheduled: Boolean = false
    val hideRunnable: TaskDispatcher = TaskDispatcher(this, 29)
    var submitting: Boolean = false
    var dialog: StyledDialog? = null

    fun readEvent(event: RemoteSafetyEvent) {
        val key = event.eventId
        // One lower-case request key per event, reused on later reads
        var requestKey = uploadedUrls.get(event.eventId)
        // The key is created only once per event id, so repeated reads of the same event send the
        // same key.
        if (requestKey == null) {
            val locale = Locale.ROOT
            requestKey = StringFormatter.lowercase(locale, "ROOT", RequestKeys.newKey("toString(...)"), locale, "toLowerCase(...)")
            uploadedUrls.put(event.eventId, requestKey)
        }
        apiClient.readSafetyEvent(key, requestKey, MultiCaseFunction(18))
    }

    fun reset(): Unit {
        timeoutScheduled = false
        // Drops any hideRunnable still queued on the main looper so that it cannot run after the
        // reset.
        handler.removeCallbacks(hideRunnable)
        reportSlot.cancel()
        submitting = false
        feedbackSlot.cancel()
        val currentDialog = dialog
        // The dialog is nulled after dismissal, so a second reset leaves it alone.
        if (currentDialog != null) {
            currentDialog.dismiss()
            dialog = null
        }
        return
    }
}
