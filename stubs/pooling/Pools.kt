// Stands for obfuscated names R8 gave to androidx.core.util.Pools (Pool, SimplePool) in telsavik/LocationDispatcher.kt,
// where they hold untyped, possibly null objects; SimplePool hands on to the real AndroidX pool.
package pooling

import androidx.core.util.Pools

interface Pool {
    fun acquire(): Any?
    fun release(instance: Any?): Boolean
}

class SimplePool(maxPoolSize: Int) : Pool {
    private val pool = Pools.SimplePool<Any>(maxPoolSize)

    override fun acquire(): Any? = pool.acquire()

    override fun release(instance: Any?): Boolean = pool.release(instance as Any)
}
