// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util2/AppUtils.kt only; plain behaviour.
package locationext

import com.amap.location.support.bean.location.AmapLocation

/** A location with an extras text. */
class LocationExtra : AmapLocation() {
    @JvmField var extras: String? = null
}
