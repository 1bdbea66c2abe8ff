package app.bytes

/**
 * A byte string held in segments: [directory] holds, for each segment, the cumulative end offset
 * of its bytes.
 */
class BirthdayUtils(
    @JvmField val segments: Array<ByteArray>,
    @JvmField val directory: IntArray,
)
