// Stands for Glide's load package under its obfuscated name in the first commit (ca = com.bumptech.glide.load).
// j_2 hands on to the real Options; m_2 is the resource-encoder interface as app/call/AppHelper.kt overrides it
// (the real ResourceEncoder has other member names and an EncodeStrategy result).
package ca

import java.io.File

typealias j_2 = com.bumptech.glide.load.Options

interface m_2 {
    fun f(resource: Any, file: File, options: j_2): Boolean

    fun g(options: j_2): Int
}
