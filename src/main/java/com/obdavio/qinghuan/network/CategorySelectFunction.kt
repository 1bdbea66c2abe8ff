package com.obdavio.qinghuan.network

import com.obdavio.qinghuan.chat.ChatActivity

/** Kind 19: a sticker category tab of the chat's emoji panel was selected. */
class CategorySelectFunction(
    private val activity: ChatActivity,
    private val category: RemoteEmojiCategory,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        activity.showEmojiPanel(category.key)
        return Unit
    }
}
