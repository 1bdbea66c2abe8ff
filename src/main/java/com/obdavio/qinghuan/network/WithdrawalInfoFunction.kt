/*
 * Exposes ApiEnvelopeParser.withdrawalInfo as a one-argument function that turns a JSON element
 * into a WithdrawalInfo.
 */
package com.obdavio.qinghuan.network

import com.google.gson.JsonElement

internal class WithdrawalInfoFunction(
    private val receiver: ApiEnvelopeParser,
) : kotlin.jvm.functions.Function1<JsonElement, WithdrawalInfo> {
    override fun `invoke`(p1: JsonElement): WithdrawalInfo = receiver.withdrawalInfo(p1)

}
