package mapping

/** A yes/no test of a value (obfuscated predicate type of a merged library helper). */
fun interface ValueFunction {
    fun apply(value: Any?): Boolean
}
