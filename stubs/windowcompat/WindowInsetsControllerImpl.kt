// Obfuscated name of androidx.core's WindowInsetsControllerCompat.Impl (R8): hands on to the real
// WindowInsetsControllerCompat of the window.
package windowcompat

import android.view.Window
import androidx.core.view.WindowInsetsControllerCompat
import keyboard.KeyboardController

open class WindowInsetsControllerImpl(window: Window, keyboard: KeyboardController) {
    private val controller = WindowInsetsControllerCompat(window, keyboard.view)

    fun setLightStatusBars(light: Boolean) {
        controller.isAppearanceLightStatusBars = light
    }

    fun setLightNavigationBars(light: Boolean) {
        controller.isAppearanceLightNavigationBars = light
    }

    /** Hides the system bars or the keyboard of the given WindowInsetsCompat.Type mask. */
    fun hide(types: Int) = controller.hide(types)
}
