// Stands for Glide's load package under its obfuscated name in the first commit (ca = com.bumptech.glide.load).
// m_2 is the resource-encoder interface as app/call/AppHelper.kt overrides it
// (the real ResourceEncoder has other member names and an EncodeStrategy result).
package ca

import com.bumptech.glide.load.Options
import java.io.File

interface m_2 {
    fun f(resource: Any, file: File, options: Options): Boolean

    fun g(options: Options): Int
}
