package app.call2

/**
 * A CallIntentState case holding a marker string, compared by value.
 */
data class Corrupt(val marker: String) : CallIntentState
