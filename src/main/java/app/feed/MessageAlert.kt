/*
 * Holds a message alert's id, title, detail text and starting unread count.
 */
package app.feed

internal data class MessageAlert @JvmOverloads constructor(
  val id: String,
  val title: String,
  val detail: String = "从云雀平台同步",
  val initialUnread: Int = 0,
)
