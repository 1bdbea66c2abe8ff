// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package locations

import com.amap.location.support.bean.location.AmapLocation

/** A location from GNSS. */
open class GnssLocation : AmapLocation()
