package app.ui.widget

/** The permissions the nearby screen asks for. */
enum class PermissionKind { LOCATION }
