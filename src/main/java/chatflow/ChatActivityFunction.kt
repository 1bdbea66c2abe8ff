package chatflow

import app.auth.AuthSessionStore
import chat.cache.ChatCacheStore
import chat.cache.ChatSyncRepository
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.network.QinghuanApiClient
import events.ChatEventDispatcher
import history.HistoryCacheWorker
import history.HistorySyncWorker
import settings.BlacklistSyncClient
import settings.LocalSettingsStore

/**
 * ChatActivity's lazy factories and tab actions, chosen by kind: 0..11 and 16 build the screen's
 * collaborators, 13 and 14 select an emoji panel tab, 15 reads the peer id from the intent.
 */
class ChatActivityFunction(private val activity: ChatActivity, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        val a = activity
        return when (kind) {
            0 -> PeerSettingsRepository(a.applicationContext)
            1 -> ChatEventDispatcher()
            2 -> QinghuanApiClient(a)
            3 -> LocalSettingsStore(a.applicationContext)
            4 -> AuthSessionStore(a.applicationContext)
            5 -> BlacklistSyncClient(a.applicationContext)
            6 -> ChatSyncRepository(a)
            7 -> HistoryCacheWorker()
            8 -> TextMessageSender(a)
            9 -> MediaMessageSender(a)
            10 -> ChatMediaWorker()
            11 -> ChatCacheStore(a)
            13 -> a.showEmojiPanel(null)
            14 -> {
                // The placeholder tab also starts the catalog sync it is waiting for.
                a.loadEmojiCatalog(false)
                a.showEmojiPanel("__sticker_loading__")
            }
            15 -> a.intent.getStringExtra("person_id")
            else -> HistorySyncWorker()
        }
    }
}
