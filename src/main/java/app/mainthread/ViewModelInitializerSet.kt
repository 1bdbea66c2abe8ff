package app.mainthread

import android.os.Handler

/**
 * The main-thread handler MainThreadHandlers.main builds: the handler work is posted to, and
 * whether work already on that thread runs at once rather than being posted (false there).
 */
class ViewModelInitializerSet(
    @JvmField val handler: Handler,
    @JvmField val isAnimating: Boolean = false,
)
