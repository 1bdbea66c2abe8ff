package history

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** A background thread for history sync work; closed once when the chat screen is destroyed. */
class HistorySyncWorker {
    val closed = AtomicBoolean(false)
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
}
