// Stands for androidx.lifecycle.ViewModelStore under its R8 name.
package androidx.lifecycle

typealias t0_2 = ViewModelStore
