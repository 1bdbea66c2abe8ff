// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package transcode

import options.DecodeOptions
import resource.ImageResource

/** Turns one image resource into another. */
interface Transcoder {
    fun transcode(resource: ImageResource?, options: DecodeOptions?): ImageResource?
}
