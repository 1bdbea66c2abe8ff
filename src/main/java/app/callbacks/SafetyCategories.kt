/*
 * Holds regexes that detect contact details in free text, the fixed report and feedback category
 * lists with their wire codes, and label lookups. containsContact tries the phone, email, mention,
 * URL and keyword patterns in that order and stops at the first hit. keyForCode maps a code back
 * to its display key through the code maps. statusLabel lowercases the normalized status before
 * matching it.
 */
package app.callbacks

import prefs.StringFormatter
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

object SafetyCategories {
    @JvmField
    val phonePattern: Regex = Regex("(?<![0-9])(?:\\+?86[\\s._-]?)?1[3-9](?:[\\s._-]?[0-9]){9}(?![0-9])")

    @JvmField
    val emailPattern: Regex = Regex("[A-Z0-9._%+\\-]+@[A-Z0-9.\\-]+\\.[A-Z]{2,}", RegexOption.IGNORE_CASE)

    @JvmField
    val mentionPattern: Regex = Regex("(?<![A-Z0-9_.\\-])@[A-Z][A-Z0-9_.\\-]{4,}", RegexOption.IGNORE_CASE)

    @JvmField
    val urlPattern: Regex = Regex("(?:https?://|www\\.)\\S+", RegexOption.IGNORE_CASE)

    /**
     * Keyword, optional suffix, optional ASCII or full-width colon or equals sign, then an id of
     * at least five characters that starts with a letter or digit.
     */
    @JvmField
    val contactPattern: Regex = Regex("(?:微信|wechat|wx|vx|v信|qq|联系方式|联系我)\\s*(?:号|id|账号)?\\s*[:：=]?\\s*[A-Z0-9][A-Z0-9_.\\-]{4,}", RegexOption.IGNORE_CASE)
    val reportReasons: List<String> = listOf("资料虚假", "骚扰辱骂", "诈骗诱导", "色情低俗", "违法违规", "其他")
    val feedbackTypes: List<String> = listOf("功能建议", "使用问题", "内容投诉", "其他")
    val reportCodes: LinkedHashMap<String, String> = linkedMapOf("资料虚假" to "profile_fake", "骚扰辱骂" to "harassment", "诈骗诱导" to "fraud", "色情低俗" to "sexual", "违法违规" to "illegal", "其他" to "other")
    val feedbackCodes: LinkedHashMap<String, String> = linkedMapOf("功能建议" to "feature", "使用问题" to "usage", "内容投诉" to "content", "其他" to "other")

    /**
     * The first entry whose value equals code wins. An unknown kind or code yields "其他", so
     * ("report", "fraud") gives "诈骗诱导" and ("x", "fraud") gives "其他".
     */
    fun keyForCode(kind: String, code: String): String {
        var match: Any? = null
        if (kind == "report") {
            match = reportCodes.entries.firstOrNull { it.value == code }
        } else if (kind == "feedback") {
            match = feedbackCodes.entries.firstOrNull { it.value == code }
        }
        val entry = match as MutableMap.MutableEntry<String, String>?
        return if ((entry?.key ?: "").isNotBlank()) {
            entry?.key ?: ""
        } else {
            "其他"
        }
    }

    fun containsContact(value: String): Boolean = phonePattern.containsMatchIn(value) || emailPattern.containsMatchIn(value) || mentionPattern.containsMatchIn(value) || urlPattern.containsMatchIn(value) || contactPattern.containsMatchIn(value)

    fun kindLabel(kind: String): String = if (kind == "report") { "举报" } else if (kind == "feedback") { "反馈" } else { "安全提交" }

    /**
     * Matching ignores case because of the Locale.ROOT lowercasing; every other value maps to the
     * unknown-status label.
     */
    fun statusLabel(s: String): String = when (StringFormatter.normalize(s, "status", s).lowercase(Locale.ROOT)) {
        "pending" -> "待处理"
        "resolved" -> "已处理"
        "revoked" -> "用户已撤销"
        else -> "状态未知"
    }
}
