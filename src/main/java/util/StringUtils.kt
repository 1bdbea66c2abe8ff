package util

/** Small string builders shared by the app. */
object StringUtils {
    @JvmStatic
    fun appendAndBuild(builder: StringBuilder, value: Any?, suffix: String): String =
        builder.append(value).append(suffix).toString()

    @JvmStatic
    fun concat(first: String, second: String): String = first + second

    /** A per-account path: the directory prefix followed by the account id. */
    @JvmStatic
    fun concat(accountId: Long, prefix: String): String = prefix + accountId

    /** "<name> · <status>", e.g. "小雨 · 当前在线". */
    @JvmStatic
    fun withStatus(name: String, status: String): String = "$name · $status"
}
