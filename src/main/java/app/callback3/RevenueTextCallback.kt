/*
 * Stores edited text into RevenueActivity: kind 0 sets alipayAccount and any other kind sets
 * alipayRealName.
 */
package app.callback3

import com.obdavio.qinghuan.assets.RevenueActivity

class RevenueTextCallback(
    private val activity: RevenueActivity,
    private val kind: Int,
) : (String) -> Unit {
    override fun invoke(value: String) {
        when (kind) {
            0 -> activity.alipayAccount = value
            else -> activity.alipayRealName = value
        }
    }
}
