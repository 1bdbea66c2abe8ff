package app.settings

/** Whether the account overview has been checked against the server. */
enum class OverviewStatus { UNKNOWN, SYNCED }
