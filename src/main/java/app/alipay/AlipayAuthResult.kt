package app.alipay

/** The outcome of an Alipay authorisation; authCode is blank unless status is SUCCESS. */
data class AlipayAuthResult(val status: Status, val authCode: String) {
    /** Callers branch on the ordinal: 0 exchanges the code, 1 cancelled, 2 failed. */
    enum class Status { SUCCESS, CANCELLED, FAILED }
}
