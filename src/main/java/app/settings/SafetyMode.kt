package app.settings

/** The section SafetySettingsActivity shows; its name travels in the "mode" extra. */
enum class SafetyMode {
    BLACKLIST,
    TEENAGER,
    NOTIFICATIONS,
    PRIVACY,
}
