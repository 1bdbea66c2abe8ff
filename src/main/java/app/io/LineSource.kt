package app.io

import java.io.EOFException

/** A source of text lines, such as an HTTP/1 header block. */
interface LineSource {
    /** The next line without its terminator; throws EOFException past limit bytes or at the end. */
    @Throws(EOFException::class)
    fun readLine(limit: Long): String
}
