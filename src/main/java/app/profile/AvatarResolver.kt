package app.profile

/** The gender-based default avatar, under the name its callers use. */
typealias AvatarResolver = AvatarPlaceholder
