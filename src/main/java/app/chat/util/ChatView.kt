package app.chat.util

import android.content.Context
import android.view.View

/** The view that reports touch points and text to AppUtils.onPoint / onText. */
open class ChatView(context: Context) : View(context)
