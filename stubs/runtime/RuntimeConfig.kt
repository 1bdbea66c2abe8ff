// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package runtime

import android.content.Context

/** Runtime settings: log level and the app context, as set. */
object RuntimeConfig {
    @JvmField var logLevel: Int = 0
    @JvmField var context: Context? = null

    @JvmStatic fun appContext(): Context? = context
}
