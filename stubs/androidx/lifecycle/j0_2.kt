// Stands for the R8 name of AndroidX lifecycle's LegacySavedStateHandleController used by
// telsavik/LocationDispatcher.kt's view-model provider (kind 2): a() is attachHandleIfNeeded, reached by its
// real name.
package androidx.lifecycle

import androidx.savedstate.SavedStateRegistry

object j0_2 {
    @JvmStatic
    fun a(viewModel: ViewModel?, registry: SavedStateRegistry, lifecycle: Lifecycle) {
        val method = Class.forName("androidx.lifecycle.LegacySavedStateHandleController").getMethod(
            "attachHandleIfNeeded", ViewModel::class.java, SavedStateRegistry::class.java, Lifecycle::class.java,
        )
        method.invoke(null, viewModel, registry, lifecycle)
    }
}

