// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package correction

import android.os.Handler
import java.util.concurrent.locks.ReentrantReadWriteLock

/** State of the correction engine. */
class CorrectionManager {
    @JvmField var prepared: Boolean = false
    @JvmField var running: Boolean = false
    @JvmField var listeners: ArrayList<Any>? = null
    @JvmField var lock: ReentrantReadWriteLock? = null
    @JvmField var readTask: CorrectionTask? = null
    @JvmField var callback: CorrectionCallback? = null
    @JvmField var handler: Handler? = null
}
