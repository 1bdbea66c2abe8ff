// Stands for the obfuscated name R8 gave to AppCompat's AppCompatDrawableManager (and its private
// mResourceManager) in telsavik/LocationDispatcher.kt; hands on to the library's own manager, reaching the
// package-private ResourceManagerInternal.getDrawable(Context, int, boolean) by its real name.
package widgets

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.widget.AppCompatDrawableManager
import app.wrapper.LibraryFields

class DrawableManager private constructor(@JvmField val manager: AppCompatDrawableManager) {
    class ResourceManager(private val internal: Any) {
        fun getDrawable(context: Context, resId: Int, failIfNotKnown: Boolean): Drawable? =
            LibraryFields.call(internal, "getDrawable", context, resId, failIfNotKnown)
    }

    @JvmField val resourceManager = ResourceManager(LibraryFields.get<Any>(manager, "mResourceManager"))

    companion object {
        private var shared: DrawableManager? = null

        @JvmStatic
        @Synchronized
        fun get(): DrawableManager = shared ?: DrawableManager(AppCompatDrawableManager.get()).also { shared = it }
    }
}
