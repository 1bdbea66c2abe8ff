package callsession

/** Runs a call task posted to the call's main handler. */
class CallTaskRunnable(private val kind: Int, private val task: () -> Unit) : Runnable {
    override fun run() {
        task()
    }
}
