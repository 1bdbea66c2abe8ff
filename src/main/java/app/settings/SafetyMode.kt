package app.settings

/**
 * The section SafetySettingsActivity shows; its name travels in the "mode" extra. Title and
 * description head the screen.
 */
enum class SafetyMode(val title: String, val description: String) {
    BLACKLIST("黑名单", "管理已拉黑的用户"),
    TEENAGER("青少年模式", "开启后部分功能受限，关闭需输入守护密码"),
    NOTIFICATIONS("新消息通知", "管理新消息提醒、声音和振动"),
    PRIVACY("隐私设置", "管理资料中城市的公开范围"),
}
