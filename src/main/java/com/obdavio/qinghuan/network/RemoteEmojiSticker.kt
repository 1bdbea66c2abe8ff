/*
 * Holds one sticker as a key, a name and an image URL.
 */
package com.obdavio.qinghuan.network

data class RemoteEmojiSticker(
    val key: String,
    val name: String,
    val imageUrl: String
)
