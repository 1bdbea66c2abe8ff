package app.settings

/**
 * A greeting voice's length as the social preferences screen records it: at least 1 second (a
 * shorter recording is not saved) and at most 60 (recording stops there).
 */
fun isValidMediaDuration(seconds: Int): Boolean = seconds in 1..60
