package app.exec

import java.util.concurrent.Executor

/** An executor that runs each task at once on the calling thread; kind only tells callers apart. */
class ConfigSource(val kind: Int) : Executor {
    override fun execute(command: Runnable) = command.run()
}
