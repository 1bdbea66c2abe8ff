package messages.inbox

/** The message centre's categories; the name travels in the "category" extra. */
enum class MessageCategory { SYSTEM, INTERACTION, FRIENDS, LIKES }
