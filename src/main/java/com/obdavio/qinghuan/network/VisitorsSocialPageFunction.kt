/*
 * Exposes ApiEnvelopeParser.socialPage as a one-argument function that turns a JSON element into a
 * SocialPage.
 */
package com.obdavio.qinghuan.network

import com.google.gson.JsonElement

internal class VisitorsSocialPageFunction(
    private val receiver: ApiEnvelopeParser,
) : kotlin.jvm.functions.Function1<JsonElement, SocialPage> {
    override fun `invoke`(p1: JsonElement): SocialPage = receiver.socialPage(p1)

}
