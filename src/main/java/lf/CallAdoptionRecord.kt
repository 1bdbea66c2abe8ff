package lf

import com.luck.picture.lib.config.PictureMimeType

/** Kinds of a media file by its MIME type, as the picker library tells them. */
object CallAdoptionRecord {
    @JvmStatic
    fun isImage(mimeType: String?): Boolean = PictureMimeType.isHasImage(mimeType)

    @JvmStatic
    fun isVideo(mimeType: String?): Boolean = PictureMimeType.isHasVideo(mimeType)

    @JvmStatic
    fun isAudio(mimeType: String?): Boolean = PictureMimeType.isHasAudio(mimeType)

    /** A type that is neither image, video nor audio is not listed. */
    @JvmStatic
    fun isExcluded(mimeType: String?): Boolean = !isImage(mimeType) && !isVideo(mimeType) && !isAudio(mimeType)
}
