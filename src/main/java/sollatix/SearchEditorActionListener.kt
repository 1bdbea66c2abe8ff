package sollatix

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.people.SearchActivity

/**
 * The keyboard's action key: kind 0 searches for the search input's text, kind 1 sends the chat
 * input. Other keys are left to the editor.
 */
class SearchEditorActionListener(private val owner: Any, private val kind: Int) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val enter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
        if (kind == 0) {
            if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) return false
            (owner as SearchActivity).search(view.text.toString())
            return true
        }
        if (actionId != EditorInfo.IME_ACTION_SEND && !enter) return false
        (owner as ChatActivity).sendInputText()
        return true
    }
}
