// Stands for the obfuscated name R8 gave to AndroidX core's ResourcesCompat font loading in
// telsavik/LocationDispatcher.kt; hands on to the library's private loadFont by its real name
// (no handler: the callback runs where the library posts it).
package res

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.util.TypedValue
import androidx.core.content.res.ResourcesCompat
import java.lang.reflect.InvocationTargetException

object ResourcesHelper {
    @JvmStatic
    fun loadFont(
        context: Context, id: Int, value: TypedValue, style: Int, callback: ResourcesCompat.FontCallback?,
        isRequestFromLayoutInflator: Boolean, isCachedOnly: Boolean,
    ): Typeface? {
        val method = ResourcesCompat::class.java.getDeclaredMethod(
            "loadFont", Context::class.java, Int::class.javaPrimitiveType, TypedValue::class.java, Int::class.javaPrimitiveType,
            ResourcesCompat.FontCallback::class.java, Handler::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
        )
        method.isAccessible = true
        try {
            return method.invoke(null, context, id, value, style, callback, null, isRequestFromLayoutInflator, isCachedOnly) as Typeface?
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }
}
