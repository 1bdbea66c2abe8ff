// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util2/AppUtils.kt only; plain behaviour.
package gnssraw

/** One GNSS measurement; unset values are Double.MAX_VALUE, Long.MAX_VALUE or -1.0f. */
class CellSample {
    @JvmField var svid: Int = 0
    @JvmField var timeOffsetNanos: Double = 0.0
    @JvmField var cn0DbHz: Double = 0.0
    @JvmField var pseudorangeRate: Double = Double.MAX_VALUE
    @JvmField var carrierFrequencyHz: Float = -1.0f
    @JvmField var carrierCycles: Long = Long.MAX_VALUE
    @JvmField var carrierPhase: Double = Double.MAX_VALUE
    @JvmField var carrierPhaseUncertainty: Double = Double.MAX_VALUE
    @JvmField var pseudorangeRateUncertainty: Double = 0.0
    @JvmField var codeType: String? = null
    @JvmField var state: Int = 0
    @JvmField var constellationType: Int = 0
    @JvmField var accumulatedDeltaRange: Double = 0.0
    @JvmField var accumulatedDeltaRangeUncertainty: Double = 0.0
    @JvmField var receivedSvTimeNanos: Long = 0L
    @JvmField var receivedSvTimeUncertaintyNanos: Long = 0L
    @JvmField var snrInDb: Double = Double.MAX_VALUE
    @JvmField var multipathIndicator: Int = 0
    @JvmField var automaticGainControlLevelDb: Double = 0.0
    @JvmField var accumulatedDeltaRangeState: Int = 0
}

/** One Wi-Fi scan entry. */
class SensorSample {
    @JvmField var connected: Boolean = false
    @JvmField var bssid: Long = 0L
    @JvmField var rssi: Int = 0
    @JvmField var frequency: Int = 0
    @JvmField var channelWidth: Int = 0
    @JvmField var scanTime: Long = 0L
    @JvmField var passpoint: Boolean = false
    @JvmField var rttResponder: Boolean = false
    @JvmField var age: Int = 0
}
