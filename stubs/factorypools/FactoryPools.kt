// Stands for obfuscated object-pool internals of Glide (FactoryPools' Factory, Resetter, Poolable and its
// state verifier) that R8 merged into telsavik/LocationDispatcher.kt; their shape there (an isReleased flag on
// the verifier, untyped objects) does not match Glide's public API. Written from the calls there only.
package factorypools

fun interface Factory {
    fun create(): Any?
}

fun interface Resetter {
    fun reset(instance: Any?)
}

/** Marks whether a pooled object is back in its pool. */
class Verifier {
    @JvmField var isReleased = false
}

interface Poolable {
    fun getVerifier(): Verifier
}
