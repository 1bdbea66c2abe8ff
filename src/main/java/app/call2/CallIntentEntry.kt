/*
 * Pairs a call with its binding; toString prints fixed text, hiding both.
 */
package app.call2

import app.bits.LongBitSet
import com.obdavio.qinghuan.network.RealtimeCall

class CallIntentEntry(
    val call: RealtimeCall,
    val binding: LongBitSet,
) {
    override fun toString(): String = "RealtimeCallIntentStore.Entry(REDACTED)"
}
