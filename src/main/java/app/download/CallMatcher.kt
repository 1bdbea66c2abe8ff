package app.download

import app.update.UpdateArtifactDigest
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale

/** The byte count copyWithProgress wrote, under the name the download callback reads. */
val UpdateArtifactDigest.received: Long get() = sizeBytes

/** Copies an update download while hashing it, and checks it against the declared metadata. */
object CallMatcher {
    /** What was written: the byte count and its SHA-256 (lower-case hex). */
    fun copyWithProgress(input: InputStream, output: OutputStream, onProgress: (Long) -> Unit): UpdateArtifactDigest {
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
        return UpdateArtifactDigest(received, hex)
    }

    /** Without declared metadata (size 0, blank hash) any non-empty file passes. */
    fun verify(download: UpdateArtifactDigest, expectedSizeBytes: Long, expectedSha256: String): Boolean {
        if (download.received <= 0L) return false
        if (expectedSizeBytes == 0L && expectedSha256.isEmpty()) return true
        return download.received == expectedSizeBytes &&
            download.sha256.equals(expectedSha256.trim(), ignoreCase = true)
    }
}
