package holder

/** State of an RC4 stream: the permutation table and the two indices. */
class ByteMatrix(@Suppress("UNUSED_PARAMETER") kind: Int) {
    @JvmField
    var table: Any? = null

    @JvmField
    var x: Int = 0

    @JvmField
    var y: Int = 0
}
