/*
 * Wraps each command in a TaskRunnable whose finally block calls scheduleNext, so the wrapped
 * executor gets the next queued task only after the previous one ends, even if it throws. Kind 0
 * serves a plain Executor and kind 1 a StartupExecutor.
 */
package app.tasks

import app.startup.StartupExecutor
import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs submitted tasks one after another on the wrapped executor. */
class SerialExecutor private constructor(val kind: Int, val executor: Executor): Executor {
    /**
     * Null while idle. execute starts dispatch only in that state, and scheduleNext sets it back
     * to null once the queue is empty.
     */
    var active: Runnable? = null
    val lock = Any()
    val tasks = ArrayDeque<Runnable>()

    constructor(executor: Executor) : this(0, executor)
    constructor(executor: StartupExecutor) : this(1, executor)

    fun scheduleNext() {
        when (kind) {
        0 -> synchronized(lock) {
            val next = tasks.poll()
            active = next
            if (next != null) executor.execute(next)
        }
        else -> synchronized(lock) {
            val next = tasks.poll()
            active = next
            if (next != null) (executor as StartupExecutor).execute(next)
        }
    }
    }

    override fun execute(command: Runnable) {
        when (kind) {
        0 -> synchronized(lock) {
            tasks.offer(TaskRunnable(command, this, 0))
            if (active == null) scheduleNext()
        }
        else -> synchronized(lock) {
            tasks.add(TaskRunnable(this, command))
            if (active == null) scheduleNext()
        }
    }
    }
}
