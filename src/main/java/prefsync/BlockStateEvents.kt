package prefsync

/** Where BlacklistController sends block state changes; [target] receives them. */
class BlockStateEvents(val target: Any)
