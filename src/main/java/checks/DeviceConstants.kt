package checks

object DeviceConstants {
    /** True for null and for the empty string. */
    @JvmStatic
    fun isEmpty(value: String?): Boolean = value.isNullOrEmpty()
}
