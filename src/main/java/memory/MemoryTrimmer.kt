package memory

/** Something holding memory that can be dropped when the system runs low. */
interface MemoryTrimmer {
    fun clearMemory()

    fun trimMemory(level: Int)
}
