/*
 * Creates view models by matching the requested class against each initializer's private clazz
 * field. It then runs that initializer's function with the given extras. Both fields are read
 * through LibraryFields.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.s0_2
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.ViewModelInitializer
import app.wrapper.LibraryFields

class InitializerViewModelFactory(
    vararg initializers: ViewModelInitializer<*>,
) : s0_2 {
    private val initializers = initializers

    override fun <T : ViewModel> d(modelClass: Class<T>, extras: MutableCreationExtras): T {
        @Suppress("UNCHECKED_CAST")
        var viewModel: T? = null
        // The loop does not stop at a match. When several initializers share a class, the last one
        // wins, and each matching initializer runs.
        for (initializer in initializers) {
            if (initializer.clazz == modelClass) {
                val value = initializer.initializer(extras)
                viewModel = value as? T
            }
        }
        // No matching initializer, or a null result, throws IllegalArgumentException naming the
        // class.
        return viewModel
            ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
    }
}

/** The library keeps the class and the creating function in private fields. */
private val ViewModelInitializer<*>.clazz: Class<*>
    get() = LibraryFields.get(this, "clazz")

private val ViewModelInitializer<*>.initializer: (CreationExtras) -> Any?
    get() = LibraryFields.get(this, "initializer")
