package app.media

import java.io.File

/** Names the directory a media channel caches its files in. */
interface ChannelRef {
    fun getMediaCacheDir(): File
}
