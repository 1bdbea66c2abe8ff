package app.settings

/**
 * The social preferences screen's pages: greeting, online status, chat charges. SocialPreferencesClickListener
 * saves by ordinal (1 the online status, 2 the charges), so the order stays.
 */
enum class GreetingMode { GREETING, ONLINE, CHARGES }
