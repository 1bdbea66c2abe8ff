/*
 * Holds a file along with the MIME type and extension it is sent under.
 */
package app.settings

import java.io.File

internal data class GreetingMediaUploadSpec(
    val file: File,
    val mimeType: String,
    val extension: String
)
