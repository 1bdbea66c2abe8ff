// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package gnss

import looper.AmapLooper

/** The 3D-map engine; holds its looper. */
class Map3dEngine(@JvmField val looper: AmapLooper)
