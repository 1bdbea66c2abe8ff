/*
 * A successful update result holding the downloaded file, which the callback deletes when the
 * request is stale.
 */
package app.update

import java.io.File

data class UpdateReady(val file: File) : UpdateResult() {
    override fun toString(): String = "Ready(file=$file)"
}
