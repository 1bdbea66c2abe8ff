package chatflow

/** ChatActivity's emoji cells: the first commit's chat input listener (kind 1 appends the emoji). */
typealias EmojiClickListener = app.chat.ChatInputClickListener
