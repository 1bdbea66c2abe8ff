package app.scan

/** When the last wifi scan result arrived, in elapsed-realtime milliseconds. */
object WifiScanState {
    @JvmField
    var lastScanMillis: Long = 0L
}
