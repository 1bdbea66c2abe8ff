package app.settings

/** The social preferences screen's pages: online status, greeting, chat charges. */
enum class GreetingMode { ONLINE, GREETING, CHARGES }
