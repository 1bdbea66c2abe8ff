package account.storage

/**
 * Outcome of the launch-time account data purge, handed to the splash screen: nothing to clear
 * (PurgeNone), done (CleanupComplete) or not fully done (IncompleteUserPurge).
 */
interface PurgeOutcome

/** No purge marker was found, so nothing was cleared. */
object PurgeNone : PurgeOutcome {
    override fun toString(): String = "None"
}
