package app.settings

import java.io.File

/**
 * Ready state holding the resulting file.
 *
 * @property file The ready file
 */
data class Ready(val file: File) : OperationResult()
