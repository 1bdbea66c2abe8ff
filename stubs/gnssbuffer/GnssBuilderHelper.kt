// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util2/AppUtils.kt only; plain behaviour.
package gnssbuffer

import com.loc.z3_2

/** Writes the GNSS upload records into the builder, one object each, and gives its offset. */
object GnssBuilderHelper {
    fun createClock(
        fbb: z3_2, bias: Double, drift: Double, clockStd: Double, biasStd: Double, timeNanos: Long, hwDisc: Int,
        leapSec: Int, fullBias: Long, subBias: Double, offsetRateUncNsPerSec: Long, offsetUncNs: Double,
    ): Int {
        fbb.startObject(11)
        fbb.addDouble(0, bias, 0.0)
        fbb.addDouble(1, drift, 0.0)
        fbb.addDouble(2, clockStd, 0.0)
        fbb.addDouble(3, biasStd, 0.0)
        fbb.addLong(4, timeNanos, 0)
        fbb.addLong(5, hwDisc.toLong(), 0)
        fbb.addLong(6, leapSec.toLong(), 0)
        fbb.addLong(7, fullBias, 0)
        fbb.addDouble(8, subBias, 0.0)
        fbb.addLong(9, offsetRateUncNsPerSec, 0)
        fbb.addDouble(10, offsetUncNs, 0.0)
        return fbb.endObject()
    }

    fun createLocation(
        fbb: z3_2, locationTs: Long, elapsedRealtime: Long, d: Long, jsonOffset: Int, g: Double, f: Double,
        h: Double, k: Float, i: Float, j: Float, e: Double, c: Double,
    ): Int {
        fbb.startObject(13)
        fbb.addLong(0, locationTs, 0)
        fbb.addLong(1, elapsedRealtime, 0)
        fbb.addLong(2, d, 0)
        fbb.addOffset(3, jsonOffset, 0)
        fbb.addDouble(4, g, 0.0)
        fbb.addDouble(5, f, 0.0)
        fbb.addDouble(6, h, 0.0)
        fbb.addDouble(7, k.toDouble(), 0.0)
        fbb.addDouble(8, i.toDouble(), 0.0)
        fbb.addDouble(9, j.toDouble(), 0.0)
        fbb.addDouble(10, e, 0.0)
        fbb.addDouble(11, c, 0.0)
        return fbb.endObject()
    }

    fun createLocationInfo(
        fbb: z3_2, d: Long, g: Double, f: Double, k: Float, i: Float, firstOffset: Int, secondOffset: Int,
    ): Int {
        fbb.startObject(7)
        fbb.addLong(0, d, 0)
        fbb.addDouble(1, g, 0.0)
        fbb.addDouble(2, f, 0.0)
        fbb.addDouble(3, k.toDouble(), 0.0)
        fbb.addDouble(4, i.toDouble(), 0.0)
        fbb.addOffset(5, firstOffset, 0)
        fbb.addOffset(6, secondOffset, 0)
        return fbb.endObject()
    }

    fun createMeasurement(
        fbb: z3_2, svid: Int, timeOffsetNanos: Double, cn0DbHz: Double, pseudorangeRate: Double,
        carrierFrequencyHz: Float, carrierCycles: Long, carrierPhase: Double, carrierPhaseUncertainty: Double,
        pseudorangeRateUncertainty: Double, codeTypeOffset: Int, state: Int, constellationType: Int,
        accumulatedDeltaRange: Double, accumulatedDeltaRangeUncertainty: Double, receivedSvTimeNanos: Long,
        receivedSvTimeUncertaintyNanos: Long, snrInDb: Double, multipathIndicator: Int,
        automaticGainControlLevelDb: Double, accumulatedDeltaRangeState: Int,
    ): Int {
        fbb.startObject(20)
        fbb.addLong(0, svid.toLong(), 0)
        fbb.addDouble(1, timeOffsetNanos, 0.0)
        fbb.addDouble(2, cn0DbHz, 0.0)
        fbb.addDouble(3, pseudorangeRate, 0.0)
        fbb.addDouble(4, carrierFrequencyHz.toDouble(), 0.0)
        fbb.addLong(5, carrierCycles, 0)
        fbb.addDouble(6, carrierPhase, 0.0)
        fbb.addDouble(7, carrierPhaseUncertainty, 0.0)
        fbb.addDouble(8, pseudorangeRateUncertainty, 0.0)
        fbb.addOffset(9, codeTypeOffset, 0)
        fbb.addLong(10, state.toLong(), 0)
        fbb.addLong(11, constellationType.toLong(), 0)
        fbb.addDouble(12, accumulatedDeltaRange, 0.0)
        fbb.addDouble(13, accumulatedDeltaRangeUncertainty, 0.0)
        fbb.addLong(14, receivedSvTimeNanos, 0)
        fbb.addLong(15, receivedSvTimeUncertaintyNanos, 0)
        fbb.addDouble(16, snrInDb, 0.0)
        fbb.addLong(17, multipathIndicator.toLong(), 0)
        fbb.addDouble(18, automaticGainControlLevelDb, 0.0)
        fbb.addLong(19, accumulatedDeltaRangeState.toLong(), 0)
        return fbb.endObject()
    }

    fun createWifi(
        fbb: z3_2, connected: Byte, bssid: Long, rssi: Int, frequency: Int, channelWidth: Int, scanTime: Long,
        passpoint: Byte, rttResponder: Byte, age: Int,
    ): Int {
        fbb.startObject(9)
        fbb.addByte(0, connected, 0)
        fbb.addLong(1, bssid, 0)
        fbb.addLong(2, rssi.toLong(), 0)
        fbb.addLong(3, frequency.toLong(), 0)
        fbb.addLong(4, channelWidth.toLong(), 0)
        fbb.addLong(5, scanTime, 0)
        fbb.addByte(6, passpoint, 0)
        fbb.addByte(7, rttResponder, 0)
        fbb.addLong(8, age.toLong(), 0)
        return fbb.endObject()
    }
}
