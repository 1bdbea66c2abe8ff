/*
 * Maps one argument to a result according to a kind code fixed at construction, so one class can
 * stand in for many small single-argument functions. Each branch casts the argument to the type it
 * expects, so a value of the wrong type throws ClassCastException. The branches fall into groups:
 * stepping SQLite statements, reducing an API or Boolean result to Unit, testing single
 * characters, formatting one byte as two hex digits, and building display text from a
 * RemoteBindRecord.
 */
package app.tasks

import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteBindRecord
import com.obdavio.qinghuan.network.RemoteCenterMessage
import sqlite.SqliteStatement

/**
 * Shared function object; [kind] selects which mapping is applied to the argument.
 */
class MultiCaseFunction(
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (kind) {
            // Advances the statement by one row and returns whatever step reports.
            0 -> (value as SqliteStatement).step()
            1 -> {
                val statement = value as SqliteStatement
                buildSet {
                    // Reads column 0 of every row as a Long and narrows it to Int. Duplicate ids
                    // collapse in the set, and a statement with no rows gives an empty set.
                    while (statement.step()) add(statement.getLong(0).toInt())
                }
            }
            9 -> {
                // The type argument is erased, so only the ApiResult class is checked; the value
                // itself is discarded.
                value as ApiResult<Unit>
                Unit
            }
            10 -> {
                value as ApiResult<Unit>
                Unit
            }
            // 19-24: the character tests of kotlin.time.Instant.parse (private lambdas of kotlin's
            // InstantKt.parseIso that R8 merged in here); they are written out in place.
            19 -> (value as Char) in '0'..'9'
            20 -> (value as Char) == ':'
            21 -> (value as Char) == '-'
            22 -> (value as Char) == ':'
            23 -> (value as Char).let { it == 'T' || it == 't' }
            24 -> (value as Char) == '-'
            11 -> {
                val message = value as RemoteCenterMessage
                // True only for message ids that begin with this exact prefix, compared
                // case-sensitively.
                message.id.startsWith("safety_reply:")
            }
            14 -> {
                value as Boolean
                Unit
            }
            18 -> {
                value as ApiResult<Unit>
                Unit
            }
            // Masking with 0xFF gives the unsigned value, so byte -1 becomes 255 and prints as ff.
            // An unmasked Byte prints the same two digits because the formatter treats negative
            // bytes as unsigned.
            16 -> ViewTextUtils.formatArgs(arrayOf((value as Byte).toInt() and 0xFF), 1, "%02x", "format(...)")
            15 -> ViewTextUtils.formatArgs(arrayOf((value as Byte).toInt() and 0xFF), 1, "%02x", "format(...)")
            25 -> ViewTextUtils.formatArgs(arrayOf(value as Byte), 1, "%02x", "format(...)")
            26 -> ViewTextUtils.formatArgs(arrayOf((value as Byte).toInt() and 0xFF), 1, "%02x", "format(...)")
            4 -> ViewTextUtils.formatArgs(arrayOf(value as Byte), 1, "%02x", "format(...)")
            3 -> ViewTextUtils.formatArgs(arrayOf(value as Byte), 1, "%02x", "format(...)")
            2 -> ViewTextUtils.formatArgs(arrayOf((value as Byte).toInt() and 0xFF), 1, "%02x", "format(...)")
            5 -> ViewTextUtils.formatArgs(arrayOf(value as Byte), 1, "%02x", "format(...)")
            8 -> {
                val record = value as RemoteBindRecord
                val targetNickname = record.targetNickname
                // A blank nickname, including one made only of spaces, is replaced by a fixed
                // fallback label.
                val nickname = if (targetNickname.isNotBlank()) targetNickname else "\u6e05\u6b22\u7528\u6237"
                val targetUserId = record.targetUserId
                // Only the exact strings approved and rejected get their own labels; any other
                // status, including an empty one, gets the third label.
                val statusText = when (record.status) {
                    "approved" -> "\u5ba1\u6838\u901a\u8fc7"
                    "rejected" -> "\u5ba1\u6838\u672a\u901a\u8fc7"
                    else -> "\u5ba1\u6838\u4e2d"
                }
                // The result has two lines: nickname and user id, then status and creation time,
                // each pair joined by a middle dot.
                val createdAt = record.createdAt
                "$nickname \u00b7 $targetUserId\n$statusText \u00b7 $createdAt"
            }
            7 -> {
                val record = value as RemoteBindRecord
                val builder = StringBuilder()
                // The type invitee selects one heading; any other type selects the other.
                builder.append(
                    if (record.type == "invitee") "\u7ed1\u5b9a\u88ab\u9080\u8bf7\u4eba" else "\u586b\u5199\u9080\u8bf7\u7801"
                )
                builder.append(" \u00b7 ")
                builder.append(
                    when (record.status) {
                        "approved" -> "\u5ba1\u6838\u901a\u8fc7"
                        "rejected" -> "\u5ba1\u6838\u672a\u901a\u8fc7"
                        else -> "\u5ba1\u6838\u4e2d"
                    }
                )
                builder.append("\n\u7528\u6237\uff1a")
                val targetNickname = record.targetNickname
                builder.append(if (targetNickname.isNotBlank()) targetNickname else "\u6e05\u6b22\u7528\u6237")
                builder.append(" \u00b7 \u6e05\u6b22\u53f7 ")
                builder.append(record.targetUserId)
                // The proof-count line is added only for a positive count, and the creation line
                // only when createdAt is not blank.
                if (record.proofCount > 0) {
                    builder.append("\n\u5ba1\u6838\u51ed\u8bc1\uff1a")
                    builder.append(record.proofCount)
                    builder.append(" \u5f20")
                }
                if (record.createdAt.isNotBlank()) {
                    builder.append("\n")
                    builder.append(record.createdAt)
                }
                builder.toString()
            }
            6 -> ViewTextUtils.formatArgs(arrayOf(value as Byte), 1, "%02x", "format(...)")
            12 -> ViewTextUtils.formatArgs(arrayOf(value as Byte), 1, "%02x", "format(...)")
            13 -> ViewTextUtils.formatArgs(arrayOf(value as Byte), 1, "%02x", "format(...)")
            17 -> ViewTextUtils.formatArgs(arrayOf(value as Byte), 1, "%02x", "format(...)")
            // Kinds 27 and 28, and every code that no branch lists, which reaches the else branch,
            // format a byte the same way.
            27 -> ViewTextUtils.formatArgs(arrayOf((value as Byte).toInt() and 0xFF), 1, "%02x", "format(...)")
            28 -> ViewTextUtils.formatArgs(arrayOf((value as Byte).toInt() and 0xFF), 1, "%02x", "format(...)")
            else -> ViewTextUtils.formatArgs(arrayOf(value as Byte), 1, "%02x", "format(...)")
        }
    }
}
