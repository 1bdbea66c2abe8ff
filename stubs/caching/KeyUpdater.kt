// Stands for an obfuscated library-internal type that R8 merged into app/dispatch/DispatchHolder.kt
// (the real one is not public in the library on the class path). Written from the calls there only.
package caching

import java.security.MessageDigest

/** Adds an option value to a cache-key digest. */
interface KeyUpdater {
    fun update(keyBytes: ByteArray, value: Any?, digest: MessageDigest)
}
