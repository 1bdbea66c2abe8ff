package app.update

/** Names of the files kept in the cache's qinghuan-update directory: finished APKs and partial downloads. */
object FileNamePatterns {
    @JvmField
    val UPDATE_FILE_NAME_PATTERN = Regex("[A-Za-z0-9._-]+\\.(apk|part)")
}
