// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in the first commit's merged files only; plain behaviour.
package com.loc

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/** An indoor POI with a floor. */
class a7_2(
    private val floor: String?,
    private val id: String?,
    private val name: String?,
    private val lon: Double,
    private val lat: Double,
    private val categoryIds: String?,
    private val extConfidence: Double,
) {
    fun t(): String? = floor
    fun u(): String? = id
    fun x(): String? = name
    fun w(): Double = lon
    fun v(): Double = lat
    fun q(): String? = categoryIds
    fun s(): Double = extConfidence
}

/** A POI without a floor. */
class y6(
    private val id: String?,
    private val name: String?,
    private val lon: Double,
    private val lat: Double,
    private val categoryIds: String?,
    private val extConfidence: Double,
) {
    fun t(): String? = id
    fun w(): String? = name
    fun v(): Double = lon
    fun u(): Double = lat
    fun q(): String? = categoryIds
    fun s(): Double = extConfidence
}

/**
 * Upload buffer builder: appends each value to a byte stream; an offset is the stream position at which
 * a string, object or vector starts.
 */
class z3_2 {
    private val bytes = ByteArrayOutputStream()
    private val out = DataOutputStream(bytes)
    private val starts = ArrayDeque<Int>()
    private var root = -1

    fun createString(value: String?): Int {
        val at = out.size() + 1
        out.writeUTF(value ?: "")
        return at
    }

    fun startObject(fields: Int) {
        starts.addLast(out.size() + 1)
        out.writeShort(fields)
    }

    fun endObject(): Int = starts.removeLast()

    fun startVector(elementSize: Int, count: Int, alignment: Int) {
        starts.addLast(out.size() + 1)
        out.writeInt(count)
    }

    fun endVector(): Int = starts.removeLast()

    fun addLong(slot: Int, value: Long, defaultValue: Long) {
        out.writeShort(slot)
        out.writeLong(value)
    }

    fun addInt(value: Int) {
        out.writeInt(value)
    }

    fun addByte(slot: Int, value: Byte, defaultValue: Int) {
        out.writeShort(slot)
        out.writeByte(value.toInt())
    }

    fun addShort(slot: Int, value: Short, defaultValue: Int) {
        out.writeShort(slot)
        out.writeShort(value.toInt())
    }

    fun addDouble(slot: Int, value: Double, defaultValue: Double) {
        out.writeShort(slot)
        out.writeDouble(value)
    }

    fun addOffset(slot: Int, offset: Int, defaultValue: Int) {
        out.writeShort(slot)
        out.writeInt(offset)
    }

    fun addOffset(offset: Int) {
        out.writeInt(offset)
    }

    fun finish(rootOffset: Int) {
        root = rootOffset
    }

    fun sizedByteArray(): ByteArray {
        out.flush()
        return bytes.toByteArray()
    }
}
