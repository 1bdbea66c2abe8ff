package app.events

/**
 * The follow-toggle and voice-clip callbacks ChatClickListener builds as ResultCallback(owner,
 * extra, kind) are the merged [callbacks.ApiResultHandler] (VoiceMediaLoadTask types its callback
 * so).
 */
typealias ResultCallback = callbacks.ApiResultHandler
