package app.call2

/** What the local store knows about a call the user started: pending, corrupt, or none. */
interface CallIntentState
