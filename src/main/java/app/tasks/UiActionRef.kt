package app.tasks

import app.call2.CallActivityTracker

/** Tap on the floating call window (kind 13): brings the call screen back. */
class UiActionRef(private val kind: Int) : () -> Unit {
    override fun invoke() {
        CallActivityTracker.resumeCall()
    }
}
