package app.wrapper

/**
 * One media-picker configuration: how many items may be picked (scope) and which media kind the
 * picker and the album scan accept, with optional allowed mime types per kind.
 */
class ScanFilter {
    /** 1 picks a single item, any other value several. */
    @JvmField
    var scope: Int = 2

    /** 1 images, 2 videos, 3 audio, any other value images and videos. */
    @JvmField
    var kind: Int = 0

    /** The album scan's name for [kind]. */
    val chooseMode: Int
        get() = kind

    /** Allowed mime types per kind; null or empty accepts every type of that kind. */
    @JvmField
    var imageMimeTypes: MutableList<String>? = null

    @JvmField
    var videoMimeTypes: MutableList<String>? = null

    @JvmField
    var audioMimeTypes: MutableList<String>? = null
}
