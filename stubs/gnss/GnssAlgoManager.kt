// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package gnss

import android.os.Handler
import correction.CorrectionManager
import looper.AmapLooper

/** State of the GNSS algorithm manager. */
class GnssAlgoManager {
    @JvmField var looper: AmapLooper? = null
    @JvmField var handler: Handler? = null
    @JvmField var softGnss: SoftGnss? = null
    @JvmField var correction: CorrectionManager? = null
    @JvmField var map3d: Map3dEngine? = null
    @JvmField var prepared: Boolean = false
}
