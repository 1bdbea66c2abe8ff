package app.feed

/** What to do with an encounter quota sync request: start it, queue it behind the running one, or skip it. */
enum class AccountSafetyPanel { START, QUEUE, SKIP }
