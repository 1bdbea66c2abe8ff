// Stands for R8 names of AndroidX lifecycle internals used by telsavik/LocationDispatcher.kt's view-model
// provider (kind 2): j0_2 is LegacySavedStateHandleController (a() is attachHandleIfNeeded), t0_2.a is
// ViewModelStore's private map, n0_2.d/e are SavedStateViewModelFactory's private lifecycle and
// savedStateRegistry, q0_2.b is NewInstanceFactory.VIEW_MODEL_KEY. All hand on to the real library.
package androidx.lifecycle

import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.savedstate.SavedStateRegistry
import app.wrapper.LibraryFields

object j0_2 {
    @JvmStatic
    fun a(viewModel: ViewModel?, registry: SavedStateRegistry, lifecycle: Lifecycle) {
        val method = Class.forName("androidx.lifecycle.LegacySavedStateHandleController").getMethod(
            "attachHandleIfNeeded", ViewModel::class.java, SavedStateRegistry::class.java, Lifecycle::class.java,
        )
        method.invoke(null, viewModel, registry, lifecycle)
    }
}

val t0_2.a: MutableMap<String, ViewModel>
    get() = LibraryFields.get(this, "map")

val n0_2.d: Lifecycle?
    get() = LibraryFields.get(this, "lifecycle")

val n0_2.e: SavedStateRegistry?
    get() = LibraryFields.get(this, "savedStateRegistry")

val ViewModelProvider.NewInstanceFactory.Companion.b: CreationExtras.Key<String>
    get() = ViewModelProvider.NewInstanceFactory.VIEW_MODEL_KEY

/** create(Class, extras) for a class known only at run time. */
@Suppress("UNCHECKED_CAST")
fun s0_2.d(modelClass: Class<*>, extras: MutableCreationExtras): p0_2 = d(modelClass as Class<p0_2>, extras)
