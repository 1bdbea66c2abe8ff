/*
 * Streams a file from disk as a request body that is always labeled image/jpeg, whatever bytes the
 * file holds.
 */
package com.obdavio.qinghuan.network

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.io.FileInputStream

class RechargeWarningDocumentBody(
    private val canonical: File,
) : RequestBody() {
    override fun contentLength(): Long = canonical.length()

    override fun contentType(): MediaType? = "image/jpeg".toMediaType()

    override fun writeTo(sink: BufferedSink) {
        // A new stream is opened on every call, so the body can be written more than once, and use
        // closes that stream even when copying fails.
        FileInputStream(canonical).use { input -> input.copyTo(sink.outputStream()) }
    }
}
