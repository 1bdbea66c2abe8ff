package app.feed

/** MainActivity's Messages tab; the same screen the conversation helpers call ConversationViewModel. */
typealias MessagesScreen = ConversationViewModel
