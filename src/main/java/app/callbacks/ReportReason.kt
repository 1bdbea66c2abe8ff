package app.callbacks

/** The safety centre's modes: report someone, send feedback, or see the status of one's records. */
enum class ReportReason { REPORT, FEEDBACK, STATUS }
