package support

/** A call the main screen adopted while recovering it; it holds no state that must be released. */
class CallAdoptionRecord
