// Stands for an obfuscated library-internal type that R8 merged into app/dispatch/DispatchHolder.kt
// (the real one is not public in the library on the class path). Written from the calls there only.
package support

import android.widget.EditText

/** Holds the edit text it helps. */
class EditTextHelper(@JvmField val editText: EditText?)
