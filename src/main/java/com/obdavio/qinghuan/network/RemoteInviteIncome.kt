/*
 * Carries one invite income entry: payer details, amount, sourceCount and latestAt text.
 */
package com.obdavio.qinghuan.network

data class RemoteInviteIncome(val id: String, val payerId: String, val payerName: String, val avatarUrl: String, val amount: Double, val sourceCount: Int, val latestAt: String)
