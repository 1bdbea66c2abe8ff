package app.config

/** Something that reloads its configuration when asked. */
interface ConfigRefresher {
    fun refresh()
}
