package chatflow

/** Unsettled text sends, one per owner and peer: the chat text store ChatIdentityManager reads and clears. */
typealias PendingTextStore = app.chat.ChatTextStore
