/*
 * Pairs a category's key, title and icon URL with its ordered list of stickers.
 */
package com.obdavio.qinghuan.network

data class RemoteEmojiCategory(
    val key: String,
    val title: String,
    val iconUrl: String,
    val stickers: List<RemoteEmojiSticker>
)
