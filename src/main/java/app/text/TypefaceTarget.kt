package app.text

import android.graphics.Typeface

/** Something that shows text in a typeface loaded in the background. */
interface TypefaceTarget {
    fun applyTypeface(typeface: Typeface)
}
