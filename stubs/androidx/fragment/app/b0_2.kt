// Stands for an obfuscated androidx.fragment name in the first commit; hands on to the real FragmentActivity.
package androidx.fragment.app

typealias b0_2 = FragmentActivity
