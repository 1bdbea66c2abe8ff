/*
 * Streams the content behind an Android Uri as a request body, with the length taken from the
 * client and the bytes read through the app's content resolver.
 */
package com.obdavio.qinghuan.network

import android.net.Uri
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.IOException

class UploadImageBody(
    private val mimeType: String,
    private val client: QinghuanApiClient,
    private val uri: Uri,
) : RequestBody() {
    override fun contentLength(): Long = client.contentLengthOf(uri)

    override fun contentType(): MediaType? = mimeType.toMediaType()

    override fun writeTo(sink: BufferedSink) {
        client.appContext.contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw IOException("无法读取待上传图片")
            input.copyTo(sink.outputStream())
        }
    }
}
