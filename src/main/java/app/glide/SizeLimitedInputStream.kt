/*
 * Wraps an image body stream, counts the bytes it delivers and caps them at 20 MiB. Once the cap
 * is reached, it reads one more byte from the source and throws if any data remains, so a body of
 * exactly 20 MiB still reads to the end normally.
 */
package app.glide

import java.io.IOException
import java.io.InputStream

/**
 * 限长输入流，最多读取 20 MiB。
 *
 * 达到限制后若源流仍有数据，抛出 [IOException]。
 */
internal class SizeLimitedInputStream(
    private val source: InputStream,
) : InputStream() {

    private val sizeLimit = 20_971_520L

    /**
     * Counts only bytes actually returned; -1 and zero-length reads add nothing.
     */
    private var bytesRead = 0L

    @Throws(IOException::class)
    override fun read(): Int {
        // Probe read: end of stream here means the body was exactly at the limit.
        if (bytesRead >= sizeLimit) {
            return if (source.read() == -1) {
                -1
            } else {
                throw IOException("Image response exceeded its size limit")
            }
        }

        return source.read().also { value ->
            if (value != -1) {
                bytesRead += 1L
            }
        }
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // Bounds are checked as InputStream's contract requires; a violation throws
        // IllegalArgumentException from require.
        require(offset >= 0 && length >= 0 && offset + length <= buffer.size)

        if (length == 0) {
            return 0
        }

        // Same probe as in read(), so both read paths stop at the same byte count.
        if (bytesRead >= sizeLimit) {
            return if (source.read() == -1) {
                -1
            } else {
                throw IOException("Image response exceeded its size limit")
            }
        }

        // The request is shrunk to the remaining allowance: e.g. with 20,971,000 bytes already
        // read and length 8192, only 520 bytes are requested, so the count can never pass the cap.
        val maxReadCount = minOf(length.toLong(), sizeLimit - bytesRead).toInt()
        return source.read(buffer, offset, maxReadCount).also { count ->
            if (count > 0) {
                bytesRead += count.toLong()
            }
        }
    }

    @Throws(IOException::class)
    override fun close() {
        source.close()
    }
}
