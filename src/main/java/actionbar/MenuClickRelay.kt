package actionbar

/** Relays toolbar menu clicks to [host]'s window callback. */
class MenuClickRelay(@JvmField val host: ToolbarHost)
