/*
 * Describes one membership plan; originalPrice is nullable, so every reader must handle null.
 */
package com.obdavio.qinghuan.network

data class RemoteMembershipPlan(val id: String, val name: String, val days: Int, val price: Double, val originalPrice: Double?, val description: String)
