// Stands for androidx.lifecycle.SavedStateViewModelFactory under its R8 name.
package androidx.lifecycle

typealias n0_2 = SavedStateViewModelFactory
