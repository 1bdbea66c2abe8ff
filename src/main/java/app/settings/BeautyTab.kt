package app.settings

/** The beauty panel's tabs, in the order of BeautySettingsActivity's mode (0 skin, 1 shape, 2 filter). */
enum class BeautyTab { SKIN, SHAPE, FILTER }
