package chatflow

import android.net.Uri
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import app.chat.ChatMediaCallback
import com.obdavio.qinghuan.chat.ChatActivity

/**
 * The chat screen's image picker result (the picked image goes to the media send path) and its
 * window insets (the root is padded by the system bars, and at the bottom by the keyboard when it
 * is taller).
 */
class ChatResultHandler(private val activity: ChatActivity) : ActivityResultCallback<Any?>, OnApplyWindowInsetsListener {
    override fun onActivityResult(result: Any?) {
        val picked: List<Any?> = when (result) {
            is Uri -> listOf(result)
            is List<*> -> result
            is ActivityResult -> listOfNotNull(result.data?.data)
            else -> emptyList()
        }
        val target = activity.peer ?: return
        if (picked.isEmpty()) return
        ChatMediaCallback(activity, target, 2).invoke(picked)
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        view.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, ime.bottom))
        return insets
    }
}
