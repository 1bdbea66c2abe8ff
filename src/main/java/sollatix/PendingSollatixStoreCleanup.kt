package sollatix

/**
 * Deletes every pending greeting of every user, in the current and the legacy prefs; true when
 * both files read back empty.
 */
internal fun PendingSollatixStore.clearLocalState(): Boolean = synchronized(PendingSollatixStore.lock) {
    val legacyCleared = clearLegacy()
    pendingPrefs.edit().clear().commit() && pendingPrefs.all.isEmpty() && legacyCleared
}
