package app.actions

/** Speed match phases; the name is saved across recreation. */
enum class SpeedMatchState { MATCHING, MATCHED, FAILED }
