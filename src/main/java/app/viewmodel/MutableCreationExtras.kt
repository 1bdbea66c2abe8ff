package app.viewmodel

class MutableCreationExtras(
    initialExtras: CreationExtras = EmptyCreationExtras,
) : CreationExtras() {
    /**
     * Entries from initialExtras are copied in once, at construction.
     */
    init {
        extras.putAll(initialExtras.extras)
    }

    /**
     * Yields null for a missing key.
     */
    fun <T : Any?> getExtra(key: ExtrasKey<T>): T? {
        val obj = extras[key]
        return obj as? T
    }

    fun <T : Any?> putExtra(key: ExtrasKey<T>, value: T?) {
        extras[key] = value
    }
}
