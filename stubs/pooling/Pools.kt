// Stands for obfuscated names R8 gave to androidx.core.util.Pools (Pool, SimplePool) in telsavik/LocationDispatcher.kt;
// thin types over the real AndroidX classes, holding any object.
package pooling

import androidx.core.util.Pools

interface Pool : Pools.Pool<Any?>

class SimplePool(maxPoolSize: Int) : Pools.SimplePool<Any?>(maxPoolSize)
