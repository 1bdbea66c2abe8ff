package app.tasks

/** How a transaction takes its lock (R8 name of Room's SQLite transaction type). */
enum class ConversationSettingSync {
    /** BEGIN IMMEDIATE: the write lock is taken at once. */
    IMMEDIATE,
}
