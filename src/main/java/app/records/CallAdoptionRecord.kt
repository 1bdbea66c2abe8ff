package app.records

/** Media path rules of the video player. */
object CallAdoptionRecord {
    /** A content or resource URI, which MediaPlayer opens through a Context, not as a plain path. */
    @JvmStatic
    fun isUri(path: String?): Boolean =
        path != null && (path.startsWith("content://") || path.startsWith("android.resource://"))
}
