package app.call2

/**
 * Voice or video; the name is what the API and the call screen's "mode" extra carry, label what
 * the screens show.
 */
enum class CallMode(val label: String) {
    VOICE("语音"),
    VIDEO("视频")
}
