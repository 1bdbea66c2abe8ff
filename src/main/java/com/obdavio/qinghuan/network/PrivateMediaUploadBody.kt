/*
 * Streams a file from disk as an OkHttp request body labeled with the MIME type string it is
 * given.
 */
package com.obdavio.qinghuan.network

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.io.FileInputStream

class PrivateMediaUploadBody(
    private val normalizedMime: String,
    private val canonical: File,
) : RequestBody() {
    /**
     * The length is read from disk on every call, and File.length() returns 0 when the file does
     * not exist.
     */
    override fun contentLength(): Long = canonical.length()

    override fun contentType(): MediaType? = normalizedMime.toMediaType()

    override fun writeTo(sink: BufferedSink) {
        FileInputStream(canonical).use { input -> input.copyTo(sink.outputStream()) }
    }
}
