/*
 * Exposes ApiEnvelopeParser.rechargeWarningDocumentUpload as a one-argument function from a JSON
 * element to a RechargeWarningDocumentUpload.
 */
package com.obdavio.qinghuan.network

import com.google.gson.JsonElement

internal class RechargeWarningDocumentUploadFunction(
    private val receiver: ApiEnvelopeParser,
) : kotlin.jvm.functions.Function1<JsonElement, RechargeWarningDocumentUpload> {
    override fun `invoke`(p1: JsonElement): RechargeWarningDocumentUpload = receiver.rechargeWarningDocumentUpload(p1)

}
