package chatflow

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The chat screen's media thread; shut down when the screen is destroyed. */
class ChatMediaWorker {
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
}
