// Stands for an obfuscated library-internal type that R8 merged into app/callback2/CallbackHost.kt.
// Written from the calls there only.
package text

import android.widget.TextView

/** Holds the text view it helps. */
class TextHelper(@JvmField val view: TextView)
