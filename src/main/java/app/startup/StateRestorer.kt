/*
 * Supplies saved-state bundles for two cases chosen by constructor: an activity host, whose
 * provider returns an empty bundle, or a registry, where the provider registers itself under the
 * restarter key and saves a set of class names.
 */
package app.startup

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.savedstate.SavedStateRegistry.SavedStateProvider as BundleProvider
import androidx.savedstate.SavedStateRegistry as BundleRegistry

class StateRestorer : BundleProvider {

    val type: Int
    val target: Any

    constructor(host: AppCompatActivity) : this(0, host)

    constructor(
        registry: BundleRegistry,
    ) : this(1, mutableSetOf<String>()) {
        registry.registerSavedStateProvider("androidx.savedstate.Restarter", this)
    }

    private constructor(type: Int, target: Any) {
        this.type = type
        this.target = target
    }

    override fun saveState(): Bundle {
        when (type) {
            0 -> {
                val bundle = Bundle()
                val activity = target as AppCompatActivity
                activity.delegate
                return bundle
            }

            else -> {
                val bundle = Bundle()
                val classes = target as MutableSet<String>
                // The set is copied into an ArrayList because the Bundle call needs that type.
                bundle.putStringArrayList("classes_to_restore", ArrayList<String>(classes))
                return bundle
            }
        }
    }
}
