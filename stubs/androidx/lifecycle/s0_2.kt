// Stands for androidx.lifecycle.ViewModelProvider.Factory under its R8 name: a() is create(Class),
// d() is create(Class, extras). Both hand on to the library factory's create.
package androidx.lifecycle

import androidx.lifecycle.viewmodel.MutableCreationExtras

@Suppress("UNCHECKED_CAST")
interface s0_2 : ViewModelProvider.Factory {

    /** Factories that only create with extras leave this unimplemented. */
    fun a(genericType: Class<*>?): ViewModel =
        throw UnsupportedOperationException("This factory creates view models only with creation extras")

    /** Without an override the extras are not needed and a() creates the model. */
    fun <T : ViewModel> d(modelClass: Class<T>, extras: MutableCreationExtras): T = a(modelClass) as T

    override fun <T : ViewModel> create(modelClass: Class<T>): T = a(modelClass) as T
}
