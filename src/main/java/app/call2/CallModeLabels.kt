package app.call2

/** 语音 / 视频, as the call screens and notifications name the mode. */
val CallMode.label: String
    get() = if (this == CallMode.VIDEO) "视频" else "语音"
