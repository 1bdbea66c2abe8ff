package app.update

/** Bytes received so far; totalBytes is -1 when the size is unknown. */
data class DownloadProgress(val downloaded: Long, val totalBytes: Long) {
    /** 0..100, or null when the total is unknown. */
    fun percent(): Int? =
        if (totalBytes > 0L) (downloaded.coerceIn(0L, totalBytes) * 100L / totalBytes).toInt() else null
}
