package app.task

/** Runs tasks for the screens; [cancel] stops a task from delivering its result. */
object MainThreadDispatcher {
    @JvmStatic
    fun cancel(task: AsyncTaskBase) {
        task.cancelled = true
    }
}
