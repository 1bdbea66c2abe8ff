// Stands for OkHttp's task-runner logging names under their obfuscated names in the first commit (tasklog =
// okhttp3.internal.concurrent). LogSink hands on to the real TaskRunner; the real
// TaskQueue keeps its name internal to OkHttp, so LogSource is a small holder of a name.
package tasklog

import java.util.logging.Logger
import okhttp3.internal.concurrent.TaskRunner

class LogSource(val name: String)

object LogSink {
    val logger: Logger
        get() = TaskRunner.logger
}
