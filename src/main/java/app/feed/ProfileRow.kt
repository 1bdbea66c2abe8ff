package app.feed

/** A profile menu row, read by MenuNavigationAction by its title. */
class ProfileRow(@JvmField val title: String, @JvmField val subtitle: String)
