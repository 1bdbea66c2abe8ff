package app.callback

/** A listener handed to a background load; what it receives depends on its kind. */
interface Callback
