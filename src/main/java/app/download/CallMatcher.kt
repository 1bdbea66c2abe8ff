package app.download

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale

/** What copyWithProgress wrote: the byte count and its SHA-256 (lower-case hex). */
data class DownloadedArtifact(val received: Long, val sha256: String)

/** Copies an update download while hashing it, and checks it against the declared metadata. */
object CallMatcher {
    fun copyWithProgress(input: InputStream, output: OutputStream, onProgress: (Long) -> Unit): DownloadedArtifact {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var received = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            digest.update(buffer, 0, read)
            received += read
            onProgress(received)
        }
        output.flush()
        val hex = digest.digest().joinToString("") { "%02x".format(Locale.ROOT, it) }
        return DownloadedArtifact(received, hex)
    }

    /** Without declared metadata (size 0, blank hash) any non-empty file passes. */
    fun verify(download: DownloadedArtifact, expectedSizeBytes: Long, expectedSha256: String): Boolean {
        if (download.received <= 0L) return false
        if (expectedSizeBytes == 0L && expectedSha256.isEmpty()) return true
        return download.received == expectedSizeBytes &&
            download.sha256.equals(expectedSha256.trim(), ignoreCase = true)
    }
}
