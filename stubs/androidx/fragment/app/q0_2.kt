// Stands for androidx.fragment.app.FragmentManager under its R8 name.
package androidx.fragment.app

typealias q0_2 = FragmentManager
