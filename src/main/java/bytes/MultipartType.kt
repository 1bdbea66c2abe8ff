package bytes

/** An immutable run of bytes, with its UTF-8 text when it was made from a string. */
class MultipartType(@JvmField val data: ByteArray) {
    @JvmField
    var utf8: String? = null
}
