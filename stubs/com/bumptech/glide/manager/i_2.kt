// Obfuscated name of Glide's LifecycleListener (R8), as far as the app uses it: told when its
// lifecycle starts.
package com.bumptech.glide.manager

interface i_2 {
    fun onStart()
}
