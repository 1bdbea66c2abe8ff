package app.callback3

/** A recharge payment channel; wireValue is what createRechargeOrder sends as the provider. */
enum class PayChannel(val wireValue: String, val label: String) {
    ALIPAY("alipay", "支付宝"),
    WECHAT("wechat", "微信支付"),
}
