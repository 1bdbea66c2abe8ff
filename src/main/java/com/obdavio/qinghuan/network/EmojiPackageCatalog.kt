/*
 * Pairs a numeric catalog version with its list of remote emoji categories.
 */
package com.obdavio.qinghuan.network

data class EmojiPackageCatalog(
    val version: Long,
    val categories: List<RemoteEmojiCategory>
)
