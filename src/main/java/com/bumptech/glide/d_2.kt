/*
 * Holds unrelated static helpers in the companion of an abstract class whose single abstract
 * method subclasses implement. The helpers are an RC4-style byte cipher with a built-in key,
 * triple-DES CBC encrypt and decrypt, and file helpers for recursive delete, copying streams or
 * raw resources into files, unique temp files, read-only mapping of content URIs and pruning of
 * update downloads. Others cancel a room's realtime notification and alarm, parse an HTTP or ICY
 * status line, label a review status and suppress layout across API levels. copyRawResource hands
 * off to copyStreamToFile, and both release their streams through closeQuietly. The only state
 * kept between calls is in the two companion fields.
 */
package com.bumptech.glide

import activity.ActivityUtils
import android.app.AlarmManager
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.StrictMode
import android.view.ViewGroup
import app.call2.CallGateStore
import okhttp3.Protocol
import holder.ByteMatrix
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ProtocolException
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import androidx.core.app.NotificationManagerCompat
import prefs.StringFormatter
import okhttp3.internal.http.StatusLine as StatusResponse
import shared.SharedState
import app.tasks.ViewTextUtils
import app.update.FileNamePatterns
import app.util2.AppUtils

abstract class d_2 {
    /**
     * Subclasses supply the result for a key and list; a null result is allowed by the signature.
     */
    abstract fun resolveItems(key: String, items: MutableList<*>): MutableList<*>?

    companion object {
        // Volatile, so a value written by one thread is seen by reads on other threads.
        @Volatile
        var sharedInstance: SharedState? = null
        // Starts true and is set to false only by suppressLayoutCompat; it is not volatile and is
        // shared by every caller in the process.
        var suppressLayoutSupported: Boolean = true

        // Builds a fresh cipher state on every call, so each message starts from the same
        // keystream; applying it twice to the same bytes restores them. The input array is changed
        // in place and the same array is returned.
        fun rc4Crypt(bs: ByteArray?): ByteArray? {
            var matrix: ByteMatrix? = ByteMatrix(5)
            matrix!!.table = IntArray(256)

            // Identity permutation: slot i holds i before the key mixes it.
            for (i in 0..255) {
                (matrix.table as IntArray)[i] = i
            }

            matrix.x = 0
            matrix.y = 0

            var i = 0

            var keyIndex = 0

            var j: Int = 0

            // Key scheduling
            while (i < 256) {
                // If reading the key character or any step here throws, the state is dropped and
                // the method returns null instead of a partial result.
                try {
                    val keyChar: Char =
                        "QrMgt8GGYI6T52ZY5AnhtxkLzb8egpFn3j5JELI8H6wtACbUnZ5cc3aYTsTRbmkAkRJeYbtx92LPBWm7nBO9UIl7y5i5MQNmUZNf5QENurR5tGyo7yJ2G0MBjWvy6iAtlAbacKP0SwOUeUWx5dsBdyhxa7Id1APtybSdDgicBDuNjI0mlZFUzZSS9dmN8lBD0WTVOMz0pRZbR3cysomRXOO1ghqjJdTcyDIxzpNAEszN8RMGjrzyU7Hjbmwi6YNK".get(
                            keyIndex
                        )
                    val table = matrix!!.table as IntArray
                    j = (keyChar.code + table[i] + j) % 256
                    val tmp = table[i]
                    table[i] = table[j]
                    table[j] = tmp
                    // The key index wraps at 256, so the key is read cyclically over the 256
                    // scheduling rounds.
                    keyIndex = ++keyIndex % 256
                    ++i
                } catch (e: Exception) {
                    matrix = null
                    break
                }
            }


            if (matrix == null) {
                return null
            } else {
                var k = matrix.x
                var l = matrix.y

                // Keystream applied to the data in place
                for (mIndex in bs!!.indices) {
                    val table = matrix.table as IntArray
                    // k is pre-incremented, so with x starting at 0 the first byte uses slot 1,
                    // then 2, and so on, wrapping 255 to 0.
                    k = ++k % 256
                    l = (l + table[k]) % 256
                    val s = table[k]
                    table[k] = table[l]
                    table[l] = s
                    // The two swapped slot values are summed mod 256 to pick the keystream byte;
                    // for example, values 200 and 100 give slot 44.
                    val i2 = (table[k] + s) % 256
                    val b1 = bs[mIndex]
                    val b3 = table[i2]
                    bs[mIndex] = (b3 xor b1.toInt()).toByte()
                }

                // The indices are stored back into the matrix, but since the matrix is local and
                // rebuilt each call they do not carry over to the next call.
                matrix.x = k
                matrix.y = l
                return bs
            }
        }


        // Takes the key from the default-charset bytes of s; mode 2 is Cipher.DECRYPT_MODE. A key
        // of the wrong length, bad padding or any other exception yields null.
        fun desDecrypt(bs: ByteArray?, s: String, s1: String): ByteArray? {
            try {
                val k = SecretKeySpec(s.toByteArray(), "DESede")
                val cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding")
                cipher.init(2, k, IvParameterSpec(c_2.d(cipher, s1)))
                return cipher.doFinal(bs)
            } catch (e: Exception) {
                return null
            }
        }

        // Splits only at the first '=', so "a=b=c" gives "b=c". All double quotes are stripped
        // from the value, so "k=\"v\"" gives v. "k=" yields null, because the empty trailing part
        // is dropped and only one part is left.
        fun extractValue(s: String): String? {
            val str = s.split("=".toRegex(), 2).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (str.size > 1) {
                var l = str[1]
                if (l.contains("\"")) {
                    l = l.replace("\"".toRegex(), "")
                }

                return l
            } else {
                return null
            }
        }

        // Acts only on an existing directory; a path to a plain file is left untouched. Individual
        // delete results are ignored, so a directory that still holds an undeletable child stays
        // in place.
        fun deleteRecursively(s: String) {
            val file = File(s)

            if (file.exists() && file.isDirectory) {
                val array = file.listFiles()
                if (array != null) {
                    for (file1 in array) {
                        if (file1.isDirectory) {
                            deleteRecursively(file1.absolutePath)
                        } else {
                            file1.delete()
                        }
                    }
                }

                file.delete()
            }
        }

        // Mirror of desDecrypt with mode 1, Cipher.ENCRYPT_MODE; s1 may be null here and is passed
        // unchanged to build the IV.
        fun desEncrypt(bs: ByteArray?, s: String, s1: String?): ByteArray? {
            try {
                val k = SecretKeySpec(s.toByteArray(), "DESede")
                val cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding")
                cipher.init(1, k, IvParameterSpec(c_2.d(cipher, s1)))
                return cipher.doFinal(bs)
            } catch (e: Exception) {
                return null
            }
        }

        // Validates the room id first: a blank id, one over 256 characters or one containing any
        // ISO control character makes the method return without cancelling anything.
        fun cancelRealtimeNotification(context: Context, roomId: String, gateGeneration: String?) {
            var gateGeneration = gateGeneration
            if (!roomId.isBlank() && roomId.length <= 256) {
                val chars: CharSequence = roomId
                var i = 0

                while (i < chars.length) {
                    val chars = chars[i]
                    if (Character.isISOControl(chars)) {
                        return
                    }
                    ++i
                }

                // An invalid generation is not an error; it is dropped, so only the room-level
                // notification is cancelled.
                if (gateGeneration != null && !CallGateStore.isValidGeneration(gateGeneration)) {
                    gateGeneration = null
                }

                val tag: String?
                if (gateGeneration != null) {
                    // The tag is the prefix, the room hash, an underscore and the generation hash;
                    // if joining returns null, the room-only tag is used instead.
                    tag = ViewTextUtils.joinFourStrings(
                        "qinghuan_realtime_",
                        AppUtils.hashRoomId(roomId),
                        "_",
                        AppUtils.hashRoomId(gateGeneration)
                    ) ?: StringFormatter.concat("qinghuan_realtime_", AppUtils.hashRoomId(roomId))
                } else {
                    tag = StringFormatter.concat("qinghuan_realtime_", AppUtils.hashRoomId(roomId))
                }

                val notificationManager = NotificationManagerCompat.from(context)
                // Cancels by tag together with the fixed id 4102, so the tag and id must match
                // those used when posting the notification.
                notificationManager.cancel(tag, 4102)
                // The alarm is cancelled only for a valid generation; the room checks repeat those
                // above before the alarm lookup.
                if (gateGeneration != null) {
                    if (roomId.isBlank() || roomId.length > 256) {
                        return
                    }

                    val roomChars: CharSequence = roomId

                    for (index in roomChars.indices) {
                        val ch = roomChars[index]
                        if (Character.isISOControl(ch)) {
                            return
                        }
                    }

                    if (!CallGateStore.isValidGeneration(gateGeneration)) {
                        return
                    }

                    val alarmManager = context.getSystemService<AlarmManager>(
                        AlarmManager::class.java
                    )
                    if (alarmManager == null) {
                        return
                    }

                    // Any Throwable while building or cancelling the alarm target is swallowed, so
                    // the notification cancel above still stands.
                    try {
                        alarmManager.cancel(ActivityUtils.clearWindowFlags(context, roomId, gateGeneration))
                    } catch (e: Throwable) {
                    }
                }
            }
        }

        // Removes partial downloads (all of them when z is set, otherwise those older than an hour)
        // and update APKs older than a day.
        fun cleanUpdateFiles(context: Context, z: Boolean) {
            // The update folder is used only if its canonical path is a directory directly under
            // the canonical cache dir; a link resolving elsewhere, or an error while resolving,
            // skips all cleanup.
            val file1 = File(context.cacheDir, "qinghuan-update")
            if (file1.exists()) {
                val file = try {
                    val canonicalFile = file1.canonicalFile
                    if ((canonicalFile.isDirectory()) && (canonicalFile.getParentFile() == context.cacheDir.canonicalFile))
                        canonicalFile
                    else
                        null
                } catch (e: Throwable) {
                    null
                }

                if (file != null) {
                    val currentTimeMillis = System.currentTimeMillis()

                    for (file2 in file.listFiles() ?: arrayOf<File>()) {
                        // Subdirectories are never entered or deleted.
                        if (!file2.isFile) {
                            continue
                        }

                        val pattern = FileNamePatterns.UPDATE_FILE_NAME_PATTERN
                        val name = file2.getName()
                        val lastModified = file2.lastModified()
                        // Only names matching the update pattern are considered. For example, with
                        // z false, a .part file modified 30 minutes ago is kept, while one
                        // modified 2 hours ago is deleted because 3600000 ms is one hour. An .apk
                        // file goes only after 86400000 ms, one day.
                        if (pattern.matches(name) && ((name.endsWith(".part")) && z
                            || (if (name.endsWith(".part")) lastModified <= currentTimeMillis - 3600000L
                            else name.endsWith(".apk") && lastModified <= currentTimeMillis - 86400000L))
                        ) {
                            file2.delete()
                        }
                    }
                }
            }
        }

        // Only IOException is swallowed; other exceptions from close still propagate.
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                }
            }
        }

        // The stream is closed in finally even if the copy throws. A missing resource id throws
        // from openRawResource and is not caught here.
        fun copyRawResource(file: File, resources: Resources, id: Int): Boolean {
            var inputStream: InputStream? = null

            var resource: Boolean
            try {
                inputStream = resources.openRawResource(id)
                resource = copyStreamToFile(file, inputStream)
            } finally {
                closeQuietly(inputStream)
            }

            return resource
        }

        fun copyStreamToFile(file: File, stream: InputStream): Boolean {
            // Disk writes are allowed on this thread for the copy, and the previous policy is
            // restored in finally on every path.
            val strictMode: StrictMode.ThreadPolicy = StrictMode.allowThreadDiskWrites()
            var fos: FileOutputStream? = null

            var bool: Boolean
            try {
                // Opens with append false, so an existing file is truncated. On an IOException
                // part of the data may already be written.
                fos = FileOutputStream(file, false)

                val bytes = ByteArray(1024)
                var num: Int
                // The caller's stream is read to end of stream in 1024-byte chunks and is not
                // closed here.
                while (stream.read(bytes).also { num = it } != -1) {
                    fos.write(bytes, 0, num)
                }

                bool = true
            } catch (e: IOException) {
                e.message
                bool = false
            } finally {
                closeQuietly(fos)
                StrictMode.setThreadPolicy(strictMode)
            }

            return bool
        }

        fun createTempFile(context: Context): File? {
            val data_dir = context.cacheDir

            if (data_dir == null) {
                return null
            } else {
                // The name holds the process and thread ids, e.g. ".font1234-5678-0", so
                // concurrent threads use different names.
                val prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-"

                for (i in 0..99) {
                    val f = File(data_dir, prefix + i)

                    try {
                        // createNewFile returns false when the name already exists, so up to 100
                        // suffixes, 0 through 99, are tried before returning null.
                        if (f.createNewFile()) {
                            return f
                        }
                    } catch (e: IOException) {
                    }
                }

                return null
            }
        }

        fun mapUriReadOnly(context: Context, uri: Uri): MappedByteBuffer? {
            try {
                // Returns null when the provider gives no descriptor; a missing file arrives as
                // FileNotFoundException, an IOException, and also yields null.
                val descriptor = context.getContentResolver().openFileDescriptor(uri, "r", null) ?: return null

                descriptor.use {
                    FileInputStream(descriptor.getFileDescriptor()).use { input ->
                        val c = input.getChannel()
                        // Maps the whole file read-only; a mapping stays valid after its channel
                        // and descriptor are closed by the use blocks.
                        return c.map(FileChannel.MapMode.READ_ONLY, 0L, c.size())
                    }
                }
            } catch (e: IOException) {
                return null
            }
        }

        @Throws(ProtocolException::class)
        fun parseStatusLine(statusLine: String): StatusResponse {
            var pos: Int
            val ver: Protocol

            // "HTTP/1.1 200 OK" reads the minor version from index 7 and the code from index 9; a
            // line of 8 characters or fewer, or no space at index 8, is rejected.
            if (statusLine.startsWith("HTTP/1.")) {
                pos = 9
                if (statusLine.length < 9 || statusLine[8] != ' ') {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }

                // Subtracting 48, the code of '0', turns the digit into its value; only 0 and 1
                // are accepted.
                val httpMinorVersion = statusLine[7].code - 48
                when (httpMinorVersion) {
                    0 -> ver = Protocol.HTTP_1_0
                    1 -> ver = Protocol.HTTP_1_1
                    else -> throw ProtocolException("Unexpected status line: $statusLine")
                }
            } else {
                // ICY lines such as "ICY 200 OK" put the code at index 4 and are reported as
                // HTTP/1.0.
                if (!statusLine.startsWith("ICY ")) {
                    throw ProtocolException(StringFormatter.concat("Unexpected status line: ", statusLine))
                }

                pos = 4
                ver = Protocol.HTTP_1_0
            }

            if (statusLine.length < pos + 3) {
                throw ProtocolException("Unexpected status line: $statusLine")
            } else {
                val code: Int

                try {
                    // Exactly three characters are parsed, so "2x0" fails with
                    // NumberFormatException, which becomes a ProtocolException.
                    code = statusLine.substring(pos, pos + 3).toInt()
                } catch (e: NumberFormatException) {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }

                val message: String
                // Text after the code must start with a space, which is dropped; "HTTP/1.1 200"
                // gives an empty message.
                if (statusLine.length > pos + 3) {
                    if (statusLine[pos + 3] != ' ') {
                        throw ProtocolException("Unexpected status line: $statusLine")
                    }

                    message = statusLine.substring(pos + 4)
                } else {
                    message = ""
                }

                return StatusResponse(ver, code, message)
            }
        }

        // Matching is exact and case-sensitive; anything other than "approved" or "rejected",
        // including unknown values, maps to the third label.
        fun reviewStatusText(reviewStatus: String): String {
            return if (reviewStatus == "approved") {
                "已通过"
            } else if (reviewStatus == "rejected") {
                "未通过"
            } else {
                "审核中"
            }
        }

        fun suppressLayoutCompat(
            group: ViewGroup, z: Boolean
        ) {
            // From API 29 suppressLayout is public and called directly. Below that the call is
            // tried once, and a NoSuchMethodError turns the flag off so later calls do nothing.
            if (Build.VERSION.SDK_INT >= 29) {
                group.suppressLayout(z)
            } else if (suppressLayoutSupported) {
                try {
                    group.suppressLayout(z)
                } catch (e: NoSuchMethodError) {
                    suppressLayoutSupported = false
                }
            }
        }
    }
}
