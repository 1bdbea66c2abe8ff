package app.call

/** Watches the device's system state (location, network, radios, screen) for [listener]. */
interface NetworkMonitor {
    val listener: Listener?

    /** Told of a system event by its code. */
    interface Listener {
        fun onSystemEvent(code: Long, extra: Any?)
    }

    companion object {
        /** Passes a change with its code to the monitor's listener. */
        @JvmStatic
        fun notifyChange(monitor: NetworkMonitor, code: Int) {
            monitor.listener?.onSystemEvent(code.toLong(), null)
        }
    }
}
