/*
 * Pairs a per-name ReentrantLock for threads in this process with an optional exclusive
 * FileChannel lock on "<name>.lck" in lockDir, for other processes. The constructor looks up or
 * creates the thread lock in the shared locksByName map, so all instances with one name contend on
 * one lock. acquire takes the thread lock first, then the file lock if asked. release closes the
 * channel, which drops the file lock, and then unlocks, so it must run on the acquiring thread.
 */
package app.filelock

import f1.StringUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class CrossProcessLock(name: String, lockDir: File?, useFileLock: Boolean) {
    @JvmField
    val useFileLock: Boolean

    @JvmField
    val lockFile: File?
    @JvmField
    val threadLock: Lock
    @JvmField
    var channel: FileChannel? = null

    init {

        this.lockFile = if (lockDir != null) {
            File(lockDir, StringUtils.concat(name, ".lck"))
        } else {
            null
        }
        // Synchronizing on the map makes the lookup-or-insert atomic, so two instances with one
        // name never get different locks.
        synchronized(locksByName) {
            var currentLock = locksByName[name]
            if (currentLock == null) {
                currentLock = ReentrantLock()
                locksByName[name] = currentLock
            }
            threadLock = currentLock
        }
        this.useFileLock = useFileLock
    }

    fun acquire(requireFileLock: Boolean) {
        threadLock.lock()
        if (requireFileLock) {
            try {
                if (lockFile == null) {
                    throw IOException("No lock directory was provided.")
                }
                lockFile.parentFile?.mkdirs()
                @Suppress("NAME_SHADOWING")
                val channel = FileOutputStream(lockFile).channel
                try {
                    // Blocks until no other process holds the file. On failure the channel is
                    // closed before rethrowing, and acquire falls back to the thread lock alone.
                    channel.lock()
                } catch (e: IOException) {
                    channel.close()
                    throw e
                }
                this.channel = channel
            } catch (e: IOException) {
                // The lock file could not be opened or locked, so we
                // rely on just the thread lock.
                channel = null
            }
        }
    }

    fun release() {
        try {
            channel?.close()
        } catch (e: IOException) {
            // There isn't much we can do here. The file lock could not be closed.
        }

        threadLock.unlock()
    }

    companion object {
        /**
         * Static cache of file locks indexed by name.
         */
        @JvmField
        val locksByName = HashMap<String, Lock>()
    }
}
