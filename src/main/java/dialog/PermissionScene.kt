package dialog

/** Why the app asks for a runtime permission, with the permission each scene needs. */
enum class PermissionScene(val permission: String) {
    MICROPHONE_CHAT("android.permission.RECORD_AUDIO"),
}
