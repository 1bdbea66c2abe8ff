package app.settings

/** The shape a device session id must have before it is stored or sent for a revoke. */
object DeviceSessionPatterns {
    val sessionIdPattern = Regex("[A-Za-z0-9_-]{1,64}")
}
