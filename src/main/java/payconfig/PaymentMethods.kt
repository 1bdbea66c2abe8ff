package payconfig

import app.callback3.PayChannel
import com.obdavio.qinghuan.network.PaymentConfig

/** The channels the server enables, Alipay first. */
fun PaymentConfig.paymentMethods(): List<PayChannel> = buildList {
    if (alipayEnabled) add(PayChannel.ALIPAY)
    if (wechatPayEnabled) add(PayChannel.WECHAT)
}
