/*
 * Bundles the application context, a main-looper handler and a single-thread executor, so tasks
 * submitted to it run one at a time, in order, off the main thread.
 */
package app.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.glide.NamedThreadFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ChatTaskRunner(context: Context) {
    val appContext: Context = context.applicationContext
    val mainHandler = Handler(Looper.getMainLooper())
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(7))
}
