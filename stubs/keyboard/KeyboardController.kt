// Obfuscated name of androidx.core's SoftwareKeyboardControllerCompat (R8): the view whose window
// the software keyboard belongs to.
package keyboard

import android.view.View

open class KeyboardController(@JvmField val view: View)
