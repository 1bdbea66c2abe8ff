package record

/** A record offered to a module's accepts check. */
class ActiveRecordState
