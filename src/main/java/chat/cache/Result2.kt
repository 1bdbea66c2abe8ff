package chat.cache

/** Outcome of preparing a cached voice clip for playback: [Ready] or [Failure]. */
sealed class Result2
