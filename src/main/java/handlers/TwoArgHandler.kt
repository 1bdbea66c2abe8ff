package handlers

import adapter.CallMatcher
import androidx.sqlite.SQLiteConnection
import chat.cache.ChatCacheStore2

/**
 * A callback over two captured values; kind 27 writes a conversation clear boundary inside the
 * chat cache transaction it is run in.
 */
class TwoArgHandler(private val first: Any?, private val second: Any?, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            else -> {
                val dao = first as ChatCacheStore2
                (dao.thirdAdapter as CallMatcher).insert(p1 as SQLiteConnection, second)
            }
        }
        return Unit
    }
}
