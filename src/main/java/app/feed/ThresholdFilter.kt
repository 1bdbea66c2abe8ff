/*
 * Either tests whether a home image slot's index reaches threshold, or copies private state with
 * the draft duration clamped to 0–60 (75 becomes 60).
 */
package app.feed

import app.settings.SocialPrivateState

class ThresholdFilter(private val threshold: Int, private val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any = when (kind) {
        0 -> (arg as HomeImageSlot).index >= threshold
        else -> (arg as SocialPrivateState).copy(greetingVoiceDraftDuration = threshold.coerceIn(0, 60))
    }
}
