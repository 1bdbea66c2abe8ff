package widget

/** A runtime permission the app explains before asking for it. */
enum class AppPermission(val title: String, val reason: String) {
    LOCATION("开启位置权限", "清欢会用大致位置为你推荐同城和附近的人，并更新你所在的城市。")
}
