/*
 * Wraps QinghuanApiClient.currentProfileUpdateResult as a one-argument function from a JSON
 * element to a ProfileUpdateResult.
 */
package com.obdavio.qinghuan.network

import com.google.gson.JsonElement

internal class ProfileUpdateFunction(
    private val receiver: QinghuanApiClient,
) : kotlin.jvm.functions.Function1<JsonElement, ProfileUpdateResult> {
    override fun `invoke`(p1: JsonElement): ProfileUpdateResult = receiver.currentProfileUpdateResult(p1)

}
