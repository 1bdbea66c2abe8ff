package app.callback3

/** What PendingWithdrawalStore holds for a user: nothing, an unreadable entry, or one request. */
internal sealed interface WithdrawalState

/** No entry (NONE) or an entry that cannot be read (INVALID). */
internal enum class EntryMode : WithdrawalState {
    NONE,
    INVALID,
}

internal sealed interface PendingWithdrawalState : WithdrawalState {
    /** The stored pending request. */
    data class Entry(val request: PendingWithdrawalRequest) : PendingWithdrawalState
}
