package app.wifi

/** Holds the wifi state kept between scans. */
interface WifiScanHolder {
    val state: State?

    /** The scanner in use, whether wifi was switched since, and the cached connection info. */
    class State {
        @JvmField
        var scanner: Any? = null

        @JvmField
        var stateChanged = false

        @JvmField
        var cachedInfo: Any? = null
    }
}
