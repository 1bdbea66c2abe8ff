package app.settings

/** A greeting medium drafted on this device and not yet submitted; its kind is "image" or "voice". */
data class MediaDescriptor(
    val mediaType: String,
)
