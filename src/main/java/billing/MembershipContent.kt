package billing

import app.callback3.PayChannel
import com.obdavio.qinghuan.network.PaymentConfig

/** What the membership screen offers, given the server's payment configuration. */
object MembershipContent {
    /** The enabled payment channels, Alipay first. */
    fun availableChannels(config: PaymentConfig): List<PayChannel> = buildList {
        if (config.alipayEnabled) add(PayChannel.ALIPAY)
        if (config.wechatPayEnabled) add(PayChannel.WECHAT)
    }
}
