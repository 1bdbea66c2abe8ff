/*
 * Packs several roles into one class, chosen by kind. Kind 7 is a growable bit set: it stores 64
 * bits per node in bits and chains further nodes through overflow. Kind 6 is a user id and token
 * pair that is checked against a stored session. Kind 3 reads header lines from a LineSource
 * within a byte budget held in bits. The bit methods walk the chain by subtracting 64 from the
 * index, and every method casts overflow to the type its kind stores, so it only works on a
 * matching kind.
 */
package app.bits

import app.auth.AuthSessionStore
import app.media.ChannelRef
import app.io.LineSource
import okhttp3.Headers
import app.network.client.HeadersBuilder
import java.io.EOFException
import java.util.HashSet

class LongBitSet {

    /**
     * Decides what overflow holds and how toString prints the object.
     */
    val kind: Int
    var bits: Long = 0L
    var overflow: Any? = null

    constructor(kind: Int) {
        this.kind = kind
        // Kind 7 leaves overflow null, which ends a bit-set chain; kind 5 gets a six-element float
        // array, and every other kind here, kind 2 included, gets an empty HashSet.
        when (kind) {
            5 -> this.overflow = FloatArray(6)
            7 -> this.bits = 0L
            else -> this.overflow = HashSet<Any?>()
        }
    }

    /**
     * Leaves bits at 0 and overflow null whatever the kind, and the flag is not read.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(userId: Long, sessionToken: String) {
        this.kind = 6
        this.bits = userId
        this.overflow = sessionToken
    }

    constructor(source: LineSource) {
        this.kind = 3
        this.overflow = source
        // Remaining byte budget for header lines
        this.bits = 262144L
    }

    constructor(context: ChannelRef, index: Long) {
        this.kind = 1
        this.bits = index
        this.overflow = context
    }

    fun clearBit(index: Int) {
        if (index >= 64) {
            (overflow as LongBitSet?)?.clearBit(index - 64)
        } else {
            bits = bits and (1L shl index).inv()
        }
    }

    /**
     * Counts set bits strictly below index across the chain; bits 0b1011 with index 2 gives 2.
     * With no next node, an index of 64 or more counts the whole word.
     */
    fun bitCountBefore(index: Int): Int {
        val overflow = overflow as LongBitSet?
        return if (overflow == null) {
            if (index >= 64) {
                java.lang.Long.bitCount(bits)
            } else {
                java.lang.Long.bitCount(bits and ((1L shl index) - 1L))
            }
        } else {
            var count = 0
            if (index < 64) {
                count = java.lang.Long.bitCount(bits and ((1L shl index) - 1L))
            } else {
                count = overflow.bitCountBefore(index - 64)
                count += java.lang.Long.bitCount(bits)
            }
            count
        }
    }

    fun ensureOverflow() {
        if ((overflow as LongBitSet?) == null) {
            overflow = LongBitSet(7)
        }
    }

    /**
     * For an index of 64 or more this creates the next node if it is absent, so even a read can
     * grow the chain.
     */
    fun getBit(index: Int): Boolean {
        if (index >= 64) {
            ensureOverflow()
            return (overflow as LongBitSet).getBit(index - 64)
        } else {
            return ((1L shl index) and bits) != 0L
        }
    }

    /**
     * Shifts every bit at or above index up one place and writes value at index; bits 0b101 with
     * insertBit(1, true) becomes 0b1011. The old bit 63 is inserted at position 0 of the next
     * node, which is created only when that bit is set or a node already exists.
     */
    fun insertBit(index: Int, value: Boolean) {
        if (index >= 64) {
            ensureOverflow()
            (overflow as LongBitSet).insertBit(index - 64, value)
            return
        }

        val signBit = (bits and 0x8000_0000_0000_0000UL.toLong()) != 0L
        val mask = (1L shl index) - 1L
        bits = ((bits and mask.inv()) shl 1) or (bits and mask)
        if (value) {
            setBit(index)
        } else {
            clearBit(index)
        }

        if (signBit || (overflow as LongBitSet?) != null) {
            ensureOverflow()
            (overflow as LongBitSet).insertBit(0, signBit)
        }
    }

    /**
     * Valid only for kind 6, where bits is the user id and overflow the token; a non-positive id,
     * a blank token or a missing session yields false.
     */
    fun matchesSession(store: AuthSessionStore): Boolean {
        val session = store.loadSession()
        val localUserId = bits
        val localToken = overflow as String
        return localUserId > 0L &&
            !localToken.isBlank() &&
            session != null &&
            session.user?.id == localUserId &&
            session.token == localToken
    }

    /**
     * Reads lines until an empty one, passing the remaining budget to readLine and subtracting
     * each line's length from it. The colon search starts at index 1, so ':authority:x' gives name
     * ':authority' and value 'x'. A line such as ':x' with only a leading colon, or a line with no
     * colon, is added with an empty name.
     */
    @Throws(EOFException::class)
    fun readHeaders(): Headers {
        val result = HeadersBuilder(0)

        while (true) {
            val line = (overflow as LineSource).readLine(bits)
            bits -= line.length.toLong()

            if (line.length == 0) break

            val colonIndex = line.indexOf(':', 1)
            if (colonIndex != -1) {
                val fieldName = line.substring(0, colonIndex)
                val fieldValue = line.substring(colonIndex + 1)
                result.add(fieldName, fieldValue)
            } else if (line.get(0) == ':') {
                result.add("", line.substring(1))
            } else {
                result.add("", line)
            }
        }

        return result.build()
    }

    /**
     * Clears the bit at value, shifts the higher bits down one place and pulls bit 0 of the next
     * node into bit 63; bits 0b1011 with removeBit(1) becomes 0b101, and the call returns true
     * because the removed bit was set.
     */
    fun removeBit(value: Int): Boolean {
        if (value >= 64) {
            ensureOverflow()
            return (overflow as LongBitSet).removeBit(value - 64)
        }

        val mask = 1L shl value
        val wasSet = (bits and mask) != 0L
        bits = bits and mask.inv()
        val lowerMask = mask - 1L
        // Bit 0 of the upper part is always clear here, either masked off or just cleared, so the
        // rotation puts 0 into bit 63 before the carry arrives.
        bits = (bits and lowerMask) or (java.lang.Long.rotateRight(bits and lowerMask.inv(), 1))

        val overflow = overflow as LongBitSet?
        if (overflow != null) {
            if ((overflow).getBit(0)) {
                setBit(63)
            }
            (this.overflow as LongBitSet).removeBit(0)
        }
        return wasSet
    }

    fun clearAll() {
        bits = 0L
        (overflow as LongBitSet?)?.clearAll()
    }

    fun setBit(index: Int) {
        if (index >= 64) {
            ensureOverflow()
            (overflow as LongBitSet).setBit(index - 64)
        } else {
            bits = bits or (1L shl index)
        }
    }

    override fun toString(): String {
        return when (kind) {
            2 -> "main: " + bits + ", all: " + (overflow as HashSet<*>).toString()
            // Keeps the user id and token out of the printed form.
            6 -> "WarmIncomingSessionBinding(REDACTED)"
            // Prints the higher nodes first, separated by xx, with each word in binary without
            // leading zeros.
            7 ->
                if ((overflow as LongBitSet?) == null)
                    java.lang.Long.toBinaryString(bits)
                else
                    (overflow as LongBitSet).toString() + "xx" + java.lang.Long.toBinaryString(bits)
            else -> super.toString()
        }
    }
}
