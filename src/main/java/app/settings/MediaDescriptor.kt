package app.settings

import android.net.Uri

/**
 * A greeting image or voice picked on this device and not yet submitted: its local uri and its
 * kind, "image" or "voice".
 */
data class MediaDescriptor(
    val uri: Uri,
    val mediaType: String,
)
