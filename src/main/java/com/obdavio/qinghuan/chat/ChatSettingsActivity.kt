package com.obdavio.qinghuan.chat

import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.chat.ChatSettingsLoadCallback
import app.chat.ChatSettingsProvider
import app.chat.ChatStealthCallback
import app.feed.ActivityClickListener
import app.feed.ApiResultCallback
import app.feed.ChatClickListener
import app.feed.ClickDispatcher
import app.feed.HomePerson
import app.settings.BlacklistController
import app.ui.widget.createCardLayout
import app.ui.widget.createStyledTextView
import chat.cache.ChatSyncRepository
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteConversationSetting
import com.obdavio.qinghuan.network.RemoteStealthSettings
import conversationsettings.ConversationSettingsRepository
import sollatix.PersonCache

/**
 * Chat settings for one peer (extra "person_id"): remark, block, stealth towards the peer and
 * clearing the local history. The work is done by the chat settings helpers; this screen holds
 * their state and draws it.
 */
class ChatSettingsActivity : AppCompatActivity() {
    val apiClientLazy: Lazy<QinghuanApiClient> = lazy { ChatSettingsProvider(this, 3).invoke() as QinghuanApiClient }
    val executorLazy: Lazy<ChatSyncRepository> = lazy { ChatSettingsProvider(this, 2).invoke() as ChatSyncRepository }
    val blockApiLazy: Lazy<BlacklistController> = lazy { ChatSettingsProvider(this, 6).invoke() as BlacklistController }
    val settingsRepository by lazy { ConversationSettingsRepository(this) }
    val personId: String by lazy { ChatSettingsProvider(this, 4).invoke() as String }

    var peer: HomePerson? = null
    internal val stealthSlot = ApiRequestSlot()
    internal val settingsSlot = ApiRequestSlot()
    internal val blacklistSlot = ApiRequestSlot()
    var stealthSettings: RemoteStealthSettings? = null
    var stealthRequested = false
    var conversationSetting: RemoteConversationSetting? = null
    var settingsPending = false
    var settingsError = ""
    var lastSettingsVersion = -1L
    var blacklistLoading = false
    var blacklistPending: Boolean by this::blacklistLoading
    var blacklistState: Boolean? = null
    var blacklistError = ""
    var lastBlacklistVersion = -1L
    var isSaving = false
    var statusText = ""
    var loadError = ""

    private lateinit var content: LinearLayout
    private var remarkInput: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(24))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#F7F3F6"))
            addView(content)
        })
        reload()
    }

    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /** Loads the peer, then the stealth settings, the conversation setting and the block state. */
    fun reload() {
        val id = personId
        if (id.isBlank()) {
            loadError = "会话对象无效"
            renderContent()
            return
        }
        val cached = PersonCache.getPerson(id)
        if (cached == null) {
            apiClientLazy.value.personDetail(id) { result ->
                if (isFinishing || isDestroyed) return@personDetail
                when (result) {
                    is ApiResult.Success -> {
                        peer = PersonCache.cachePerson(result.value)
                        loadError = ""
                        loadSettings()
                    }
                    is ApiResult.Failure -> {
                        loadError = result.error.userMessage
                        renderContent()
                    }
                }
            }
        } else {
            peer = cached
            loadSettings()
        }
        renderContent()
    }

    private fun loadSettings() {
        val person = peer ?: return
        stealthRequested = true
        apiClientLazy.value.stealthSettings(ChatSettingsLoadCallback(this, stealthSlot.begin(), 0))
        settingsPending = true
        apiClientLazy.value.conversationSetting(person.personId, ChatSettingsLoadCallback(this, settingsSlot.begin(), 1))
        requestBlacklistStatus()
    }

    fun requestBlacklistStatus() {
        val person = peer ?: return
        blacklistLoading = true
        blacklistError = ""
        renderContent()
        blockApiLazy.value.load(ApiResultCallback(this, blacklistSlot.begin(), person, 3))
    }

    fun render() = renderContent()

    fun renderContent() {
        if (!::content.isInitialized) return
        val typedRemark = remarkInput?.takeIf { it.tag != null }?.text?.toString()
        content.removeAllViews()
        content.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(createStyledTextView(context, "返回", 15f, "#D92F79", false).apply {
                setPadding(0, dp(8), dp(16), dp(8))
                setOnClickListener(ActivityClickListener(this@ChatSettingsActivity, 24))
            })
            addView(createStyledTextView(context, "聊天设置", 18f))
        })
        val person = peer
        if (person == null) {
            content.addView(createStyledTextView(this, loadError.ifBlank { "正在加载…" }, 14f, "#817883", false).apply {
                setPadding(0, dp(40), 0, 0)
                if (loadError.isNotBlank()) setOnClickListener(ActivityClickListener(this@ChatSettingsActivity, 24))
            })
            return
        }
        content.addView(card().apply {
            addView(createStyledTextView(context, person.displayName, 17f))
            addView(createStyledTextView(context, "查看主页", 13f, "#817883", false))
            setOnClickListener(ClickDispatcher(this@ChatSettingsActivity, person, 29))
        })

        val setting = conversationSetting
        content.addView(card().apply {
            addView(createStyledTextView(context, "备注名", 15f))
            val input = EditText(context).apply {
                hint = "给对方设置备注"
                filters = arrayOf(InputFilter.LengthFilter(20))
                setText(typedRemark ?: setting?.remarkName.orEmpty())
                tag = setting
                isEnabled = setting != null && !isSaving
            }
            remarkInput = input
            addView(input)
            addView(createStyledTextView(context, if (isSaving) "保存中…" else "保存备注", 14f, "#D92F79", false).apply {
                setPadding(0, dp(8), 0, dp(4))
                isEnabled = setting != null && !isSaving
                setOnClickListener(ChatClickListener(setting, this@ChatSettingsActivity, input, 5))
            })
            val note = when {
                settingsPending -> "正在同步会话设置…"
                settingsError.isNotBlank() -> settingsError
                else -> statusText
            }
            if (note.isNotBlank()) addView(createStyledTextView(context, note, 12f, "#817883", false))
        })

        val stealth = stealthSettings
        content.addView(card().apply {
            val hidden = stealth?.hiddenUserIds?.contains(person.personId) == true
            addView(Switch(context).apply {
                text = "对其隐身"
                isChecked = hidden
                isEnabled = stealth != null && !stealthRequested
                setOnCheckedChangeListener { _, checked -> if (checked != hidden) ChatStealthCallback(this@ChatSettingsActivity, person, 0).invoke(checked) }
            })
            addView(createStyledTextView(context, "开启后对方看不到你的在线状态和访问记录", 12f, "#817883", false))
        })

        content.addView(card().apply {
            val blocked = blacklistState
            val label = when {
                blacklistLoading -> "黑名单状态同步中…"
                blacklistError.isNotBlank() -> "$blacklistError，轻触重试"
                blocked == true -> "移出黑名单"
                blocked == false -> "加入黑名单"
                else -> "黑名单状态未知，轻触重试"
            }
            addView(createStyledTextView(context, label, 15f, if (blocked == true) "#302832" else "#D92F79", false))
            setOnClickListener(ClickDispatcher(this@ChatSettingsActivity, blocked, 28))
        })

        content.addView(card().apply {
            addView(createStyledTextView(context, "清空本机聊天记录", 15f, "#D92F79", false))
            setOnClickListener { ChatSettingsProvider(this@ChatSettingsActivity, 1).invoke() }
        })
    }

    private fun card(): LinearLayout = createCardLayout(14, this).also {
        it.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }
    }

    companion object {
        const val DEFAULT_CODE = 0
    }
}
