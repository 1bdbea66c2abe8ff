/*
 * Wraps the private map that CreationExtras keeps, reached through LibraryFields, so values can be
 * read and written directly.
 */
package app.viewmodel

import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.CreationExtras.Empty as EmptyCreationExtras
import androidx.lifecycle.viewmodel.CreationExtras.Key as ExtrasKey
import app.wrapper.LibraryFields

class MutableCreationExtras(
    initialExtras: CreationExtras = EmptyCreationExtras,
) : CreationExtras() {
    init {
        // The initial entries are copied once at construction, so later changes to initialExtras
        // do not show up here.
        extras.putAll(initialExtras.extras)
    }

    fun <T : Any?> getExtra(key: ExtrasKey<T>): T? {
        val obj = extras[key]
        return obj as? T
    }

    override fun <T> get(key: ExtrasKey<T>): T? = getExtra(key)

    fun <T : Any?> putExtra(key: ExtrasKey<T>, value: T?) {
        // Storing null keeps the key, but getExtra then returns null, just as it does for an
        // absent key.
        extras[key] = value
    }
}

/** The library keeps the entries in its private map. */
private val CreationExtras.extras: MutableMap<ExtrasKey<*>, Any?>
    get() = LibraryFields.get(this, "map")
