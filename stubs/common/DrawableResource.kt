// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package common

import android.content.res.Resources
import resource.ImageResource

/** An image resource wrapped with the resources it is drawn with. */
class DrawableResource(@JvmField val resources: Resources, @JvmField val resource: ImageResource) : ImageResource()
