package app.wrapper

import java.util.LinkedList

/** The media picker's configurations, queued as the picker opens; the newest one is in use. */
class SelectorConfigManager private constructor() {
    @JvmField
    val configQueue: LinkedList<ScanFilter> = LinkedList()

    fun getConfig(): ScanFilter = configQueue.peekLast() ?: ScanFilter().also { configQueue.add(it) }

    companion object {
        private val instance = SelectorConfigManager()

        @JvmStatic
        fun getInstance(): SelectorConfigManager = instance
    }
}
