package screens

/** The teenager-mode answer on the main screen is handled by ApiResultCallback kind 0. */
typealias AccessLevelCallback = app.feed.ApiResultCallback
