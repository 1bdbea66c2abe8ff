// Stands for the obfuscated name R8 gave to Glide's InputStreamRewinder in telsavik/LocationDispatcher.kt,
// whose buffered stream is read there as field b. A thin class over Glide's own buffered stream, marked
// with the rewinder's 5 MiB read limit as Glide's rewinder does.
package com.bumptech.glide.load.data

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool
import support.BufferedStream
import java.io.InputStream

class i_2(stream: InputStream, pool: ArrayPool) {
    @JvmField val b: BufferedStream = BufferedStream(stream, pool)

    init {
        b.mark(5 * 1024 * 1024)
    }
}
