// Stands for androidx.fragment.app.FragmentActivity under its R8 name.
package androidx.fragment.app

typealias b0_2 = FragmentActivity
