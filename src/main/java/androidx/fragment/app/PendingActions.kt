package androidx.fragment.app

/** A screen with work waiting for a broadcast; [runPending] runs it. */
interface PendingActions {
    fun runPending()
}
