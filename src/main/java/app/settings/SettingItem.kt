/*
 * Plain value holding a setting's title and detail text; equality compares both.
 */
package app.settings

data class SettingItem(val title: String, val detail: String)
