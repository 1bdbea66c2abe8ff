package tasks

import java.util.concurrent.Callable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Runs one task on a short-lived pool and waits for it at most the given time; a task that fails or
 * takes longer gives [fallback].
 */
object ConnectivityExecutor {
    @JvmStatic
    fun execute(
        threads: Int,
        keepAlive: Long,
        keepAliveUnit: TimeUnit,
        resultCheck: Any?,
        task: Callable<*>,
        allowCoreThreadTimeOut: Boolean,
        timeout: Long,
        timeoutUnit: TimeUnit,
        fallback: Any?,
        interruptOnTimeout: Boolean,
    ): Any? {
        val executor = ThreadPoolExecutor(threads, threads, keepAlive, keepAliveUnit, LinkedBlockingQueue())
        executor.allowCoreThreadTimeOut(allowCoreThreadTimeOut)
        val future = executor.submit(task)
        return try {
            future.get(timeout, timeoutUnit)
        } catch (e: Exception) {
            future.cancel(interruptOnTimeout)
            fallback
        } finally {
            executor.shutdown()
        }
    }
}
