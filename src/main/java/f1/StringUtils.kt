package f1

import java.util.UUID

/** String helpers left inline by the compiler: request ids, concatenation and payment result codes. */
object StringUtils {
    /** A new random UUID as text; [label] names the call site only. */
    @JvmStatic
    fun newRequestId(label: String): String = UUID.randomUUID().toString()

    @JvmStatic
    fun concat(first: String, second: String): String = first + second

    /** A payment result status is its numeric code. */
    @JvmStatic
    fun resultStatusOf(code: Int): Int = code

    @JvmStatic
    fun codeOf(status: Int): Int = status

    /** The user-facing memo of a result status; 6001 is the cancelled payment. */
    @JvmStatic
    fun memoOf(status: Int): String = if (status == 6001) "用户取消" else ""
}
