package app.tasks

import app.startup.EventReceiver

/** Passes a wifi scan-results broadcast, [updated] or not, to its receiver's target off the main thread. */
class ScanResultTask(private val receiver: EventReceiver, private val updated: Boolean, private val kind: Int) : Runnable {
    override fun run() {
        (receiver.target as Listener).onScanResults(updated)
    }

    /** Told that new scan results are available. */
    interface Listener {
        fun onScanResults(updated: Boolean)
    }
}
