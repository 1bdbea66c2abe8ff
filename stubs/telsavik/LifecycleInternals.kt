// Stands for R8 names of AndroidX lifecycle internals read by telsavik/LocationDispatcher.kt's view-model
// provider (kind 2): t0_2.a is ViewModelStore's private map, n0_2.d/e are SavedStateViewModelFactory's
// private lifecycle and savedStateRegistry, q0_2.b is NewInstanceFactory.VIEW_MODEL_KEY, p0_2.b() is
// ViewModel.clear(). They hand on to the real library by the real member names; declared in the
// dispatcher's package so its calls find them.
package telsavik

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.n0_2
import androidx.lifecycle.t0_2
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.savedstate.SavedStateRegistry
import app.wrapper.LibraryFields

val t0_2.a: MutableMap<String, ViewModel>
    get() = LibraryFields.get(this, "map")

val n0_2.d: Lifecycle?
    get() = LibraryFields.get(this, "lifecycle")

val n0_2.e: SavedStateRegistry?
    get() = LibraryFields.get(this, "savedStateRegistry")

val ViewModelProvider.NewInstanceFactory.Companion.b: CreationExtras.Key<String>
    get() = ViewModelProvider.NewInstanceFactory.VIEW_MODEL_KEY

/** ViewModel's package-private clear(), which runs onCleared. */
fun ViewModel.b() {
    LibraryFields.call<Any?>(this, "clear")
}
