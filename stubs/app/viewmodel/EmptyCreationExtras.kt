// Stands for the obfuscated name R8 gave to AndroidX lifecycle's CreationExtras.Empty (read through its
// INSTANCE field) in telsavik/LocationDispatcher.kt; hands on to the library's object.
package app.viewmodel

import androidx.lifecycle.viewmodel.CreationExtras

object EmptyCreationExtras {
    @JvmField val INSTANCE: CreationExtras = CreationExtras.Empty
}
