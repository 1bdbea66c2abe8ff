package app.feed

/** One row of a settings group: a title and the line under it. */
data class SettingItem(val title: String, val subtitle: String)
