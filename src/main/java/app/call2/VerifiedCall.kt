/*
 * Successful CallIntentVerification result carrying the verified call and its binding.
 */
package app.call2

import app.bits.LongBitSet
import com.obdavio.qinghuan.network.RealtimeCall

data class VerifiedCall(
    val call: RealtimeCall,
    val binding: LongBitSet,
) : CallIntentVerification {
    override fun toString(): String = "Verified(call=$call, binding=$binding)"
}
