// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package algo

import gnss.SoftGnss

/** The soft-GNSS filter; holds its owner. */
class SoftFilter(@JvmField val owner: SoftGnss)
