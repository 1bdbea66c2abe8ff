/*
 * Bundles a balance, two payment-method flags and the plan list; the agreement URL defaults to
 * null.
 */
package com.obdavio.qinghuan.network

data class RechargeCatalog(
    val balance: Double,
    val alipayEnabled: Boolean,
    val wechatPayEnabled: Boolean,
    val plans: List<RechargePlan>,
    val rechargeAgreementUrl: String? = null
)
