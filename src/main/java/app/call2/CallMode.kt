package app.call2

/** Voice or video; the name is what the API and the call screen's "mode" extra carry. */
enum class CallMode { VOICE, VIDEO }
