/*
 * Immutable value holder of eight fields: five flags, two masked strings and a reason.
 */
package com.obdavio.qinghuan.network

data class AlipayBindingStatus(
    val enabled: Boolean,
    val required: Boolean,
    val ready: Boolean,
    val bound: Boolean,
    val valid: Boolean,
    val accountMasked: String,
    val nameMasked: String,
    val reason: String
)
