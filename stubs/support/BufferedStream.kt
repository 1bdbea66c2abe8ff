// Stands for the obfuscated name R8 gave to Glide's RecyclableBufferedInputStream in
// telsavik/LocationDispatcher.kt: a thin subclass of the real class whose buf and markLimit reach the
// library's private fields (buf, marklimit) by their real names.
package support

import app.wrapper.LibraryFields
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream
import java.io.InputStream

class BufferedStream(stream: InputStream, pool: ArrayPool) : RecyclableBufferedInputStream(stream, pool) {
    val buf: ByteArray get() = LibraryFields.get(this, "buf")

    var markLimit: Int
        get() = LibraryFields.get(this, "marklimit")
        set(value) = LibraryFields.set(this, "marklimit", value)
}
