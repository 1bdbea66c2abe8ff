package strings

import java.util.UUID

/** String building left inline by the compiler: concatenations, keys and fresh request ids. */
object StringUtils {
    @JvmStatic
    fun concat(first: String, second: String): String = first + second

    /** A per-user preference key: the prefix followed by the user id. */
    @JvmStatic
    fun concatKey(userId: Long, prefix: String): String = prefix + userId

    /** A new random UUID as text; [label] names the call site only. */
    @JvmStatic
    fun randomUuid(label: String): String = UUID.randomUUID().toString()

    @JvmStatic
    fun newIdString(label: String): String = UUID.randomUUID().toString()

    /** An error text followed by its hint, e.g. "加载失败\n点击重试". */
    @JvmStatic
    fun withHint(text: String, hint: String): String = text + hint
}
