/*
 * Each constant carries the icon and texts of one gate screen plus the type name an intent selects
 * it by, and fromType maps that name back to a constant.
 */
package update

/**
 * The system gates SystemGateActivity can show, chosen by the extra "system_gate_type".
 */
enum class AccostCallback(
    val typeName: String,
    val icon: String,
    val title: String,
    val message: String,
    val headline: String,
    val description: String,
    val actionLabel: String,
) {
    UPDATE_REQUIRED(
        "FORCE_UPDATE",
        "↑",
        "需要更新",
        "当前版本已停止服务，请更新后继续使用。",
        "请升级到最新版清欢",
        "新版本包含重要的安全与稳定性修复。",
        "下载并校验更新",
    ),
    ACCOUNT_BLOCKED(
        "ACCOUNT_BLOCKED",
        "!",
        "账号不可用",
        "当前账号暂时无法使用。",
        "账号已被限制登录",
        "如有疑问，请联系客服处理。",
        "我知道了",
    );

    companion object {
        /**
         * Exact, case-sensitive match on typeName, so a null or unknown type gives null and
         * callers must handle having no gate.
         */
        fun fromType(type: String?): AccostCallback? = entries.firstOrNull { it.typeName == type }
    }
}
