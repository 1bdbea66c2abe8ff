/*
 * Builds a Handler on the main looper that prefers asynchronous messages. main is null if that
 * construction throws.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

internal object MainThreadHandlers {
    val main: ViewModelInitializerSet? = runCatching {
        ViewModelInitializerSet(createMainHandler(Looper.getMainLooper()), isAnimating = false)
    }.getOrNull()

    @Volatile
    private var choreographer: Choreographer? = null

    fun createMainHandler(looper: Looper): Handler {
        // On P and later, the static createAsync is called through reflection with a null
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
        }
        // Older versions try the constructor that takes an async flag, set to true. Only
        // NoSuchMethodException falls back to a plain Handler.
        return try {
            Handler::class.java
                .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
                .newInstance(looper, null, true)
        } catch (_: NoSuchMethodException) {
            Handler(looper)
        }
    }
}
