package app.settings

/** Changing the mobile number: first verify the current one, then the new one. */
enum class MobileChangeStep { CURRENT, NEW }
