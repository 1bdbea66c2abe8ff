package auth

/** Messages shown when one-click sign-in fails. */
object AuthErrors {
    /** The message for a failed attempt; the SDK's result code, when known, is added in brackets. */
    fun messageFor(code: String?): String {
        val message = "当前设备不满足本机号码认证条件，请使用其他登录方式"
        return if (code.isNullOrBlank()) message else "$message（$code）"
    }
}
