package app.settings

/** A request id as the settings screens make them: a lowercase UUID. */
val RequestIdPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
