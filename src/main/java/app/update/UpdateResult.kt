package app.update

/** Outcome of an update download: UpdateReady or UpdateFailure. */
sealed class UpdateResult
