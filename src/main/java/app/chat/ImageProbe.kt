package app.chat

import java.io.File

/** A picked image that passed the size and format checks: its MIME type and file extension. */
data class ImageProbe(
    val mimeType: String,
    val extension: String,
    val file: File,
)
