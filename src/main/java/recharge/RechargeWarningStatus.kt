package recharge

/** The recharge warning gate's status as the server names it (snake_case of the entry name). */
enum class RechargeWarningStatus(val value: String) {
    DISABLED("disabled"),
    BELOW_THRESHOLD("below_threshold"),
    CONSENT_REQUIRED("consent_required"),
    PENDING("pending"),
    APPROVED("approved"),
    REJECTED("rejected");

    companion object {
        /** Null for a missing or unknown status. */
        fun fromValue(value: String?): RechargeWarningStatus? =
            values().firstOrNull { it.value == value?.trim()?.lowercase() }
    }
}
