package device

object DeviceConstants {
    /** True for null, empty or whitespace-only text. */
    @JvmStatic
    fun isBlank(value: String?): Boolean = value == null || value.isBlank()
}
