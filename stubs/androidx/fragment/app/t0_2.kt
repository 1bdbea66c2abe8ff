// Stands for androidx.fragment.app.FragmentManagerViewModel under its R8 name: the view model a
// fragment manager keeps its retained state in. Hands on to the library class.
package androidx.fragment.app

import androidx.lifecycle.ViewModel

fun t0_2(stateAutomaticallySaved: Boolean): ViewModel = FragmentManagerViewModel(stateAutomaticallySaved)
