package io

object IoUtils {
    /** The 48-bit value of a MAC address such as "aa:bb:cc:dd:ee:ff", or 0 when it is not one. */
    @JvmStatic
    fun macToLong(mac: String?): Long {
        val parts = mac?.split(':') ?: return 0L
        if (parts.size != 6) return 0L
        var value = 0L
        for (part in parts) {
            val byte = part.toIntOrNull(16) ?: return 0L
            if (part.length != 2) return 0L
            value = (value shl 8) or byte.toLong()
        }
        return value
    }
}
