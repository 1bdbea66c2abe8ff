package app.web

/**
 * State of one launch check: [ready] once the check was started, [confirmed] once its result (or
 * its timeout) was taken. [isEnabled] takes the result: it is true for the first taker only, so a
 * late reply or a late timeout finds the check disabled.
 */
class LocationConfig {
    var ready = false
    var confirmed = false

    val isEnabled: Boolean
        get() {
            if (!ready || confirmed) return false
            confirmed = true
            return true
        }
}
