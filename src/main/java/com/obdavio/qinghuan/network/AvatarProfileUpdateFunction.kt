/*
 * Adapts QinghuanApiClient.currentProfileUpdateResult into a one-argument function that turns a
 * JSON element into a ProfileUpdateResult.
 */
package com.obdavio.qinghuan.network

import com.google.gson.JsonElement

internal class AvatarProfileUpdateFunction(
    private val receiver: QinghuanApiClient,
) : kotlin.jvm.functions.Function1<JsonElement, ProfileUpdateResult> {
    override fun `invoke`(p1: JsonElement): ProfileUpdateResult = receiver.currentProfileUpdateResult(p1)

}
