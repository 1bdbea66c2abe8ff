package shared

/** The process-wide state object that d_2.sharedInstance holds once created. */
class SharedState
