/*
 * Builds values for CallActivity on demand, chosen by kind. The return type is Any?, so callers
 * must cast to the expected type.
 */
package app.call2

import sollatix.PersonCache
import androidx.lifecycle.ViewModelProvider
import com.obdavio.qinghuan.call.CallActivity
import com.obdavio.qinghuan.network.QinghuanApiClient

/** CallActivity 的延迟取值，kind 决定返回哪一项。 */
class CallActivityLazyValue(val activity: CallActivity, val kind: Int) : Function0<Any?> {

    /**
     * A missing qa_scenario extra yields an empty string. Kind 5 or any unlisted kind parses the
     * mode extra and falls back to VOICE when it is missing or unrecognized.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> activity.intent.getStringExtra("qa_scenario") ?: ""
        1 -> QinghuanApiClient(activity)
        2 -> CallScreenListener(activity)
        3 -> PersonCache.getPerson(activity.intent.getStringExtra("person_id"))
        4 -> ViewModelProvider(activity).get(RealtimeCallViewModel::class.java)
        else -> try { CallMode.valueOf(activity.intent.getStringExtra("mode") ?: CallMode.VOICE.name) } catch (e: Throwable) { CallMode.VOICE }
    }
}
