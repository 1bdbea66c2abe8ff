package app.callback3

/** Where a withdrawal is paid: the bound Alipay account, or a payee account and name typed in. */
internal enum class ResultCallback2(val storageValue: String) {
    BOUND_ACCOUNT("bound"),
    MANUAL_PAYEE("manual"),
}
