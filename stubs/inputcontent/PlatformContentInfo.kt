// Stands for an obfuscated library-internal type that R8 merged into app/dispatch/DispatchHolder.kt
// (the real one is not public in the library on the class path). Written from the calls there only.
package inputcontent

import android.content.ClipDescription
import android.net.Uri

/** Content info: content URI, description and link URI. */
class PlatformContentInfo(@JvmField val contentUri: Uri?, @JvmField val description: ClipDescription?, @JvmField val linkUri: Uri?)
