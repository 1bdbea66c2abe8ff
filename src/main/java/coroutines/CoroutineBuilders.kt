package coroutines

import runner.TransactionRunnable
import kotlin.coroutines.CoroutineContext

object CoroutineBuilders {
    /** Runs [task] on the calling thread and returns its result once it has finished. */
    @JvmStatic
    fun runBlocking(@Suppress("UNUSED_PARAMETER") context: CoroutineContext, task: TransactionRunnable): Any? = task.run()
}
