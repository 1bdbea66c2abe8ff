// Obfuscated name of AppCompat's ResourceManagerInternal (R8), as far as the app uses it: loading a
// drawable by id. Hands on to AppCompatResources.
package icons

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources

class IconLoader private constructor() {
    fun loadDrawable(context: Context, id: Int): Drawable? = AppCompatResources.getDrawable(context, id)

    companion object {
        private val instance = IconLoader()

        @JvmStatic
        fun getInstance(): IconLoader = instance
    }
}
