package payment

import app.device.AppHelper

/** The header of an Alipay cashier request: its tag, time, device identity and sequence number. */
class AlipayRequest private constructor(
    @JvmField val tag: String,
    @JvmField val timestamp: Long,
    @JvmField val identity: RequestIdentity,
    @JvmField val sequence: Short,
    @JvmField val helper: AppHelper,
) {
    companion object {
        @JvmStatic
        fun create(tag: String, timestamp: Long, identity: RequestIdentity, sequence: Short, helper: AppHelper): AlipayRequest =
            AlipayRequest(tag, timestamp, identity, sequence, helper)
    }
}
