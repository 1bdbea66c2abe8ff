package calling

/** Runs [action] when posted to the main thread's handler. */
class MainThreadRunnable(private val kind: Int, private val action: () -> Unit) : Runnable {
    override fun run() {
        action()
    }
}
