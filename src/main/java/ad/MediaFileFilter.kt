package ad

import java.io.File
import java.io.FileFilter

/** Picks the entries of a media folder that can be listed: kind 0 takes plain files, not folders. */
class MediaFileFilter(private val kind: Int) : FileFilter {
    override fun accept(file: File): Boolean = file.isFile
}
