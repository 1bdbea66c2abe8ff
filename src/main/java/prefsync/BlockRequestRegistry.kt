package prefsync

/** Ids whose block toggle is in flight; read and written under [lock]. */
object BlockRequestRegistry {
    @JvmField
    val lock = Any()

    @JvmField
    val inFlight = HashSet<String>()
}
