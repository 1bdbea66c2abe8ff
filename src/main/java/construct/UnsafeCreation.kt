package construct

import com.google.gson.internal.UnsafeAllocator

/** Creates objects without running a constructor; hands on to Gson's UnsafeAllocator. */
object UnsafeCreation {
    @JvmField
    val allocator = Allocator()

    class Allocator {
        fun allocate(type: Class<*>): Any = UnsafeAllocator.INSTANCE.newInstance(type)
    }
}
