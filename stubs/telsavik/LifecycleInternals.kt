// Stands for R8 names of AndroidX lifecycle internals read by telsavik/LocationDispatcher.kt's view-model
// provider (kind 2): ViewModelStore.a is its private map, SavedStateViewModelFactory.d/e are its
// private lifecycle and savedStateRegistry, NewInstanceFactory.b is its VIEW_MODEL_KEY, ViewModel.b() is
// its clear(). They hand on to the real library by the real member names; declared in the
// dispatcher's package so its calls find them.
package telsavik

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.savedstate.SavedStateRegistry
import app.wrapper.LibraryFields

val ViewModelStore.a: MutableMap<String, ViewModel>
    get() = LibraryFields.get(this, "map")

val SavedStateViewModelFactory.d: Lifecycle?
    get() = LibraryFields.get(this, "lifecycle")

val SavedStateViewModelFactory.e: SavedStateRegistry?
    get() = LibraryFields.get(this, "savedStateRegistry")

val ViewModelProvider.NewInstanceFactory.Companion.b: CreationExtras.Key<String>
    get() = ViewModelProvider.NewInstanceFactory.VIEW_MODEL_KEY

/** ViewModel's package-private clear(), which runs onCleared. */
fun ViewModel.b() {
    LibraryFields.call<Any?>(this, "clear")
}
