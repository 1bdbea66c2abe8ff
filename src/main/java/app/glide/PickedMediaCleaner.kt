/*
 * Sweeps the app's private picked-media folder, deleting regular files whose name pattern and age
 * mark them stale, and reports whether every stale file was removed.
 */
package app.glide

import android.content.Context
import java.io.File

/**
 * 清理 picked-media 目录中过期的临时媒体文件。
 */
object PickedMediaCleaner {

    /**
     * 清理已过期的临时媒体文件。
     *
     * 遍历 picked-media 目录，按文件名模式删除超过 1 小时或超过 7 天的文件。
     *
     * @param context 应用上下文
     * @return true 表示所有过期文件已删除或无需删除，false 表示有文件删除失败或无法列出目录
     */
    fun deleteStalePickedMedia(context: Context): Boolean {
        val now = System.currentTimeMillis()
        // A non-positive clock makes every age meaningless, so the sweep reports failure without
        // touching anything.
        if (now <= 0L) {
            return false
        }
        val directory = File(context.applicationContext.filesDir, "picked-media")
        // A missing folder means there is nothing to clean, which counts as success.
        if (!directory.exists()) {
            return true
        }

        // listFiles returns null on an I/O error, which is reported as failure.
        val files = directory.listFiles() ?: return false
        var deletedAll = true

        files.forEach { file ->
            val shouldDelete = file.isFile && isStale(file.name, file.lastModified(), now)

            // A failed delete only clears the flag; the loop still visits the remaining files.
            if (shouldDelete && !file.delete()) {
                deletedAll = false
            }
        }

        return deletedAll
    }

    /**
     * 判断文件是否已过期；修改时间无效或晚于当前时间时视为未过期。
     */
    private fun isStale(
        name: String,
        lastModified: Long,
        now: Long,
    ): Boolean {
        // Unset or future timestamps never count as stale, so clock skew cannot remove a fresh
        // file.
        if (lastModified <= 0L || now <= 0L || lastModified > now) {
            return false
        }
        val ageMs = now - lastModified
        // Names matching MediaPatterns.PART_FILE_PATTERN expire after one hour (3,600,000 ms),
        // names matching IMAGE_FILE_PATTERN after seven days (604,800,000 ms), and any other name
        // is kept.
        return if (MediaPatterns.PART_FILE_PATTERN.matches(name)) {
            ageMs >= 3_600_000L
        } else {
            MediaPatterns.IMAGE_FILE_PATTERN.matches(name) && ageMs >= 604_800_000L
        }
    }
}
