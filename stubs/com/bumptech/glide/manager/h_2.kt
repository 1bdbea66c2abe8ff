// Obfuscated name of Glide's manager Lifecycle (R8), as far as the app uses it: adding (b) and
// removing (c) a lifecycle listener.
package com.bumptech.glide.manager

interface h_2 {
    fun b(listener: i_2)

    fun c(listener: i_2)
}
