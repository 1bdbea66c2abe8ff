// Stands for androidx.lifecycle.ViewModelProvider.NewInstanceFactory under its R8 name (its
// VIEW_MODEL_KEY is the creation-extras key of the model's key).
package androidx.lifecycle

typealias q0_2 = ViewModelProvider.NewInstanceFactory
