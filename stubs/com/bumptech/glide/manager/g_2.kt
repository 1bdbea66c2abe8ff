// Stands for an obfuscated Glide manager interface (the first-frame waiter, package-private in Glide),
// with the one member app/call/AppHelper.kt overrides.
package com.bumptech.glide.manager

import androidx.fragment.app.FragmentActivity

interface g_2 {
    fun b(activity: FragmentActivity)
}
