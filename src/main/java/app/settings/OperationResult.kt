package app.settings

/** The outcome of fetching a greeting voice for playback: Ready with the file, or a failure message. */
sealed class OperationResult
