// Stand-in for SQLCipher for Android's logger (net.zetetic:sqlcipher-android ships a native library
// that cannot be loaded on this host): where SQLCipher's log lines go.
package net.zetetic.database

object Logger {
    @Volatile
    private var target: Any? = null

    @JvmStatic
    fun setTarget(target: NoopTarget?) {
        this.target = target
    }
}
