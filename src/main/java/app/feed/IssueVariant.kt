package app.feed

/** What the safety centre opens for: a report of someone or feedback. */
enum class IssueVariant { REPORT, FEEDBACK }
