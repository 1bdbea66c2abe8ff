package defaults

/** A shared marker value that stands for "use the default" where a component or adapter is expected. */
class DefaultValues private constructor() {
    companion object {
        @JvmField
        val INSTANCE = DefaultValues()

        @JvmField
        val DEFAULT = INSTANCE
    }
}
