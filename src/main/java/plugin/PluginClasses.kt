package plugin

/** Loads a plugin's loader class through the app's class loader; null when it is not there. */
object PluginClasses {
    @JvmStatic
    fun loadClass(locator: PluginLocator): Class<*>? =
        if (locator.name.isBlank()) null else runCatching { Class.forName(locator.name) }.getOrNull()
}
