// Obfuscated name of one of androidx.core's WindowInsetsControllerCompat implementations (R8);
// the real WindowInsetsControllerCompat picks the one for the platform level itself.
package viewcompat

import android.view.Window
import keyboard.KeyboardController
import windowcompat.WindowInsetsControllerImpl

class LegacyWindowInsetsController(window: Window, keyboard: KeyboardController) : WindowInsetsControllerImpl(window, keyboard)
