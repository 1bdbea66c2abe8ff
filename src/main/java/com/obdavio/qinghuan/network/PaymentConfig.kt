/*
 * Records whether the Alipay and WeChat Pay providers are each enabled.
 */
package com.obdavio.qinghuan.network

data class PaymentConfig(val alipayEnabled: Boolean, val wechatPayEnabled: Boolean)
