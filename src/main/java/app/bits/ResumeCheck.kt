package app.bits

import app.call2.RealtimeSyncLifecycle

/**
 * Posted when a screen other than the main or call screen resumes (kind 14): the signed-in
 * user's pending-call sync is scheduled.
 */
class ResumeCheck(private val kind: Int) : Runnable {
    override fun run() {
        val app = RealtimeSyncLifecycle.app ?: return
        if (!RealtimeSyncLifecycle.hasOtherResumedActivity()) return
        val session = RealtimeSyncLifecycle.loadOwnerSession(app) ?: return
        RealtimeSyncLifecycle.scheduleSync(session)
    }
}
