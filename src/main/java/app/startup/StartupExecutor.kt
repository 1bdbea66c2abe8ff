package app.startup

import java.util.concurrent.Executor

/** The executor start-up work is handed to; SerialExecutor runs its tasks on it one at a time. */
interface StartupExecutor : Executor
