package system

object CallMatcher {
    /** Reads an Android system property; null when it cannot be read. */
    @JvmStatic
    fun getSystemProperty(key: String): String? = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String?
    } catch (e: Exception) {
        null
    }
}
