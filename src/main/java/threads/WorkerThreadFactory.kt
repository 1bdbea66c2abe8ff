package threads

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Makes the background worker threads of a pool, as daemons with the given priority. */
class WorkerThreadFactory(private val priority: Int) : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(task: Runnable): Thread =
        Thread(task, "worker-" + count.incrementAndGet()).apply {
            isDaemon = true
            priority = this@WorkerThreadFactory.priority
        }
}
