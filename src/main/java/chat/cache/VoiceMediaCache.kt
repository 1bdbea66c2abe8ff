/*
 * Downloads voice clips over HTTP, checks them against server-supplied metadata and encrypts them
 * with AES-GCM under a key derived from the owner hash. It writes the result through a temporary
 * file and builds a media index entry describing it. decryptVoice reads that same on-disk layout
 * back with the same key derivation, so a file only opens under the ownerHash that wrote it. Both
 * methods throw IllegalStateException, or a crypto or IO exception, on any failed check.
 */
package chat.cache

import android.content.Context
import android.os.Handler
import android.os.Looper
import callbacks.ApiResultHandler
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase_Impl
import com.obdavio.qinghuan.network.QinghuanHttpClientFactory
import app.auth.AuthSessionStore as AppSettingsStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class VoiceMediaCache(context: Context) {
    val appContext = context.applicationContext
    val cacheStore = AppSettingsStore(appContext)
    val mainHandler = Handler(Looper.getMainLooper())
    val executor = Executors.newSingleThreadExecutor()
    val closed = AtomicBoolean(false)
    val httpClient = QinghuanHttpClientFactory.create()

    /**
     * Blocking: OkHttp's execute() runs the request on the calling thread, so this must run off
     * the main thread. The cacheStore parameter shadows the field of the same name. Nothing is
     * written to disk until every check has passed, so a rejected download leaves no new file.
     */
    fun downloadVoice(
        ownerHash: String,
        peerUserId: String,
        mediaKey: String,
        url: String,
        contentHash: String,
        mimeType: String,
        byteCount: Long,
        file: File,
        cacheStore: ChatCacheStore2,
    ): ByteArray {
        file.parentFile?.mkdirs()
        val response = httpClient.newCall(
            okhttp3.Request.Builder().apply {
                url(url)
                get()
            }.build(),
        ).execute()
        val responseMimeType: String
        // response.use closes the response even when a check inside throws.
        val reference = response.use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Voice download failed")
            responseMimeType = response.header("Content-Type").orEmpty()
                .substringBefore(';').lowercase()
            check(responseMimeType.trim().substringBefore(';').lowercase() in MediaMimeTypes.allowedMimeTypes) {
                "Unexpected voice MIME"
            }
            // OkHttp reports -1 for an unknown length, which passes here and is then bounded by
            // the read loop; a declared 2,000,000 bytes fails at once.
            check(
                (response.body?.contentLength() ?: -1L) in -1L..MAX_VOICE_BYTES,
            ) { "Voice is too large" }
            val reference = response.body?.byteStream()?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    // Checked after each chunk, so at most one buffer past the cap is held before
                    // failing; a 1,048,577-byte body fails on the chunk that crosses 1,048,576.
                    check(output.size() <= MAX_VOICE_BYTES) { "Voice is too large" }
                }
                output.toByteArray()
            } ?: throw IllegalStateException("Required value was null.")
            check(isMp4Container(reference)) { "Invalid voice container" }
            reference
        }
        // Three cases pass. A blank expected type accepts anything, and an exact match after
        // parameters are stripped passes. An expected "audio/mp4" also accepts any allowed
        // response type, so "audio/mp4; codecs=x" matched against an allowed "audio/aac" passes.
        val expectedMimeType = mimeType.substringBefore(';').lowercase()
        val normalizedResponseMimeType = responseMimeType.trim().substringBefore(';').lowercase()
        check(
            expectedMimeType.isBlank() ||
                expectedMimeType == normalizedResponseMimeType ||
                (
                    expectedMimeType == "audio/mp4" &&
                        normalizedResponseMimeType in MediaMimeTypes.allowedMimeTypes
                    ),
        ) { "Voice MIME does not match server metadata" }
        // A byteCount of zero or less skips the size check; otherwise the plaintext length must
        // match exactly.
        check(byteCount <= 0L || reference.size.toLong() == byteCount) {
            "Voice size does not match server metadata"
        }
        // The server hash is compared as "sha256:" plus 64 lowercase hex digits; a blank hash
        // skips the check.
        check(contentHash.isBlank() || contentHash == "sha256:${sha256Hex(reference)}") {
            "Voice hash does not match server metadata"
        }
        // A fresh random IV for each write is required because every file of one owner shares a
        // single key, and GCM must not reuse an IV under the same key.
        val iv = ByteArray(ENCRYPTION_IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            .apply {
                init(
                    Cipher.ENCRYPT_MODE,
                    SecretKeySpec(
                        ChatCacheKeys(appContext).deriveDigest(ownerHash),
                        "AES",
                    ),
                    GCMParameterSpec(ENCRYPTION_TAG_BITS, iv),
                )
            }
        // The JCA GCM cipher appends the 16-byte tag, so the ciphertext is 16 bytes longer than
        // the plaintext.
        val ciphertext = cipher.doFinal(reference)
        // Cache file layout: format version, IV length, IV, ciphertext length, ciphertext.
        val encryptedOutput = ByteArrayOutputStream()
        // For a 1,000-byte clip the file is 4 + 4 + 12 + 4 + 1,016 = 1,040 bytes.
        DataOutputStream(encryptedOutput).use { output ->
            output.writeInt(VOICE_CACHE_FORMAT_VERSION)
            output.writeInt(iv.size)
            output.write(iv)
            output.writeInt(ciphertext.size)
            output.write(ciphertext)
        }
        writeFileAtomically(file, encryptedOutput.toByteArray())
        // In the index entry, byteCount is the encrypted file's length while contentDigest hashes
        // the plaintext. relativePath assumes the file lies under appContext.cacheDir.
        com.bumptech.glide.c_2.u(
            cacheStore.database as ChatCacheDatabase_Impl,
            false,
            true,
            ApiResultHandler(
                cacheStore,
                CachedMediaIndex(
                    ownerHash = ownerHash,
                    mediaKey = mediaKey,
                    peerUserId = peerUserId,
                    category = "chat-voice",
                    relativePath = file.relativeTo(appContext.cacheDir).path,
                    mimeType = responseMimeType,
                    byteCount = file.length(),
                    contentDigest = sha256Hex(reference),
                    lastAccessedAt = System.currentTimeMillis(),
                    inUse = true,
                    explicitlyKept = false,
                ),
                26,
            ),
        )
        // Returns the plaintext, not the encrypted file contents.
        return reference
    }

    /**
     * Lengths are bounded before allocating, so a corrupt header cannot force a huge array. A
     * wrong key or altered bytes make doFinal throw on the tag check, and a truncated file makes
     * readFully throw EOFException.
     */
    fun decryptVoice(
        ownerHash: String,
        encryptedBytes: ByteArray,
    ): ByteArray {
        val iv: ByteArray
        val ciphertext: ByteArray
        DataInputStream(ByteArrayInputStream(encryptedBytes)).use { input ->
            check(input.readInt() == VOICE_CACHE_FORMAT_VERSION) {
                "Unsupported voice cache format"
            }
            val ivSize = input.readInt()
            // Accepts 12 to 32 bytes; the writer always uses ENCRYPTION_IV_BYTES.
            check(ivSize in 12..32)
            iv = ByteArray(ivSize)
            input.readFully(iv)
            val ciphertextSize = input.readInt()
            // The cap of 1,048,640 exceeds the largest ciphertext written, 1,048,576 + 16 =
            // 1,048,592.
            check(ciphertextSize in 1..MAX_VOICE_BYTES + 64)
            ciphertext = ByteArray(ciphertextSize)
            input.readFully(ciphertext)
        }
        val decrypted = Cipher.getInstance("AES/GCM/NoPadding")
            .apply {
                init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(
                        ChatCacheKeys(appContext).deriveDigest(ownerHash),
                        "AES",
                    ),
                    GCMParameterSpec(ENCRYPTION_TAG_BITS, iv),
                )
            }
            .doFinal(ciphertext)
        check(isMp4Container(decrypted))
        return decrypted
    }

    companion object {
        /**
         * 1,048,576 bytes of plaintext at most.
         */
        private const val MAX_VOICE_BYTES = 1024 * 1024

        // Largest voice payload plus room for the container header and GCM tag.
        const val MAX_ENCRYPTED_MEDIA_BYTES = MAX_VOICE_BYTES + 128
        /**
         * Written first in every file; decryptVoice rejects any other value, so changing it makes
         * existing files fail to read and be downloaded again by the loader.
         */
        private const val VOICE_CACHE_FORMAT_VERSION = 1
        /**
         * A 12-byte IV and 128-bit (16-byte) tag; the largest file is 4 + 4 + 12 + 4 + 1,048,592 =
         * 1,048,616 bytes, under MAX_ENCRYPTED_MEDIA_BYTES of 1,048,704.
         */
        private const val ENCRYPTION_IV_BYTES = 12
        private const val ENCRYPTION_TAG_BITS = 128

        // Accepts an ISO BMFF "ftyp" box or an ADTS frame sync header.
        fun isMp4Container(reference: ByteArray): Boolean =
            reference.size >= 12 &&
                (
                    reference.copyOfRange(4, 8).contentEquals(byteArrayOf(0x66, 0x74, 0x79, 0x70)) ||
                        (reference[0].toInt() and 0xFF) == 0xFF &&
                        (reference[1].toInt() and 0xF0) == 0xF0
                    )

        /**
         * "%02x" on a Byte formats it as unsigned, so the result is always 64 lowercase hex
         * characters.
         */
        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }

        /**
         * Writes a sibling ".part" file first, so the target path never holds a partly written
         * file; if the rename fails, the check throws and the ".part" file stays in place.
         */
        fun writeFileAtomically(file: File, bytes: ByteArray) {
            file.parentFile?.mkdirs()
            val temporaryFile = File(
                file.parentFile,
                "${file.name}.part",
            )
            temporaryFile.outputStream().buffered().use { output -> output.write(bytes) }
            file.delete()
            check(temporaryFile.renameTo(file)) { "Unable to commit voice cache" }
        }
    }
}
