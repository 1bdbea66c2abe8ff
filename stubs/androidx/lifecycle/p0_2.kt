// Stands for androidx.lifecycle.ViewModel under its R8 name.
package androidx.lifecycle

typealias p0_2 = ViewModel
