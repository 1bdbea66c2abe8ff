/*
 * Exposes ApiEnvelopeParser.withdrawalPage as a one-argument function that turns a JSON element
 * into a WithdrawalPage.
 */
package com.obdavio.qinghuan.network

import com.google.gson.JsonElement

internal class WithdrawalPageFunction(
    private val receiver: ApiEnvelopeParser,
) : kotlin.jvm.functions.Function1<JsonElement, WithdrawalPage> {
    override fun `invoke`(p1: JsonElement): WithdrawalPage = receiver.withdrawalPage(p1)

}
