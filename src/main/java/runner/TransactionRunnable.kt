package runner

import transaction.TransactionBlock

/** Runs a [TransactionBlock] and keeps its result. */
class TransactionRunnable(
    @JvmField val block: TransactionBlock,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
) {
    fun run(): Any? = block.run()
}
