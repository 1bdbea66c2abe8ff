/*
 * Runs the chat screen for one conversation with a peer. onCreate looks the peer up in the
 * registry, binds every required view, wires the listeners and starts the loads: peer detail,
 * current user, blacklist sync, peer settings, sollatix settings, relationship status and local
 * history. Each load runs through its own ApiRequestSlot and has a matching loading flag, so the
 * same load is never started twice. onStop cancels the slots and sets retry flags, and onResume
 * reads those flags and the generation stamps to restart what was cut off. The messages list is
 * the single source for renderMessages, which rebuilds the whole message view on every call. Text
 * and media sends share one pattern: a per-conversation in-flight key, a persisted pending record
 * and the same request id reused on retry.
 */
package com.obdavio.qinghuan.chat

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.m0_2
import app.actions.DialogClickListener
import annotations.Retained
import app.auth.AuthSessionStore
import avatars.SelfAvatarLoader
import app.chat.ChatActionClickListener
import app.chat.ChatActivityCallback
import chatflow.ChatActivityFunction
import app.chat.ChatInputRunnable as ChatActivityRunnable
import app.chat.ChatActionClickListener as ChatClickListener
import chatflow.ChatEventListener
import app.chat.ChatHistoryCallback
import app.feed.ChatItemClickListener
import chatflow.ChatLayoutChangeListener
import app.chat.ChatLongClickListener
import chatflow.ChatMediaWorker
import app.chat.ChatMessage
import app.chat.ChatMediaCallback as ChatPeerCallback
import chatflow.ChatPollRunnable
import chatflow.ChatResultHandler
import app.chat.ChatRemarkBlacklistCallback as ChatSyncCallback
import chatflow.EmojiClickListener
import app.chat.MediaFiles
import chatflow.MediaMessageSender
import app.chat.ImageProbe as MediaPayload
import app.chat.ResultHandler as MediaSendCallback
import app.chat.UploadCompletion as MediaUploadCallback
import app.chat.MessageType
import chatflow.PeerSettingsGeneration
import chatflow.PeerSettingsRepository
import chatflow.PendingMediaDraft
import app.chat.PendingText
import chatflow.PendingTextStore
import chatflow.TextMessageSender
import chatflow.TextSendResultCallback
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.gift.GiftAnimationActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.CategorySelectFunction
import com.obdavio.qinghuan.network.EmojiPackageCatalog
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteChatMessage
import com.obdavio.qinghuan.network.RemoteEmojiCategory
import com.obdavio.qinghuan.network.RemoteRelationshipStatus
import common.ActivityFlagRunnable
import common.InvokeOnClickListener
import androidx.core.app.NotificationManagerCompat
import core.AnimationDownloadCallback
import callbacks.AnimationManager
import callbacks.FileExtensions
import core.IncomingChatEvents
import core.RemoteMessageMergeTask
import core.TextSendCallback
import app.ui.binding.ChatBinding
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import events.ChatEventBus
import events.ChatEventDispatcher
import feed.ApiResultHandler as AnimationReadyCallback
import app.feed.DialogActionListener as ChoiceClickListener
import app.feed.HomePerson
import app.feed.ImageLoader
import app.feed.ClickDispatcher as ItemClickListener
import app.feed.ChatItemClickListener as StaticClickListener
import app.feed.TouchHandler
import app.feed.ChatClickListener as ViewItemClickListener
import chat.cache.ChatSyncRepository as ChatHistoryRepository
import history.HistoryCacheWorker
import chat.cache.Failure2 as HistoryLoadResult
import chat.cache.CachedChatSnapshot as HistoryPage
import history.HistorySyncWorker
import chat.cache.RequestTask as LocalHistoryTask
import chat.cache.SnapshotLoadTask as RemoteHistoryTask
import chat.cache.SlotCancelHandle
import keyboard.KeyboardController
import notifications.ChatNotificationStore
import playback.PlaybackCompletion
import app.analytics.AnalyticsStore as SentMessageLog
import sollatix.PersonCache as PeerRegistry
import sollatix.SearchEditorActionListener
import settings.BlacklistGeneration
import settings.BlacklistSyncClient
import settings.LocalSettingsStore
import tasks.SimpleTask
import viewcompat.Api26WindowInsetsController
import viewcompat.Api30WindowInsetsController
import viewcompat.LegacyWindowInsetsController
import androidx.core.view.ViewCompat
import views.ViewFinder
import widgets.FocusListener
import app.util3.EdgeToEdgeHelper
import windowcompat.WindowInsetsControllerImpl
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class ChatActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate only after every required view is found. When the peer lookup fails,
     * onCreate finishes before assigning it, which is why dispatchTouchEvent, stopRecording and
     * onResume check isInitialized first.
     */
    lateinit var binding: ChatBinding
    /**
     * Stays null when the registry has no person for the id, and then the activity finishes. Most
     * methods return early on null, but createMessageRow, describeMessage and sendText use
     * requireNotNull and would throw.
     */
    var peer: HomePerson? = null
    /**
     * applyHistoryPage reads this to choose between marking every gift as played (first load) and
     * playing a newly arrived gift. onResume refreshes history only when it is true.
     */
    var historyLoaded = false
    /**
     * Set together with earlierCursor in applyHistoryPage. The load-earlier row appears only when
     * this is true and the cursor is non-null.
     */
    var hasEarlierMessages = false
    var earlierCursor: String? = null
    /**
     * Changed only through setTextSending and setMediaSending, which also enable or disable the
     * matching buttons. Each flag blocks a second send of its kind while one is running.
     */
    var sendInProgress = false
    var mediaSendInProgress = false
    /**
     * A non-null recorder means a recording is running. updateRecordingOverlay shows the overlay
     * only in that state, and stopRecording clears the recorder, the file and the start time
     * together.
     */
    var voiceRecorder: MediaRecorder? = null
    var voiceFile: File? = null
    /**
     * An elapsedRealtime value. 0 means no recording, so recordingSeconds returns 0.
     */
    var recordStartMillis = 0L
    var recordLevel = 0f
    /**
     * While true, the recording overlay shows the cancel text and the cancel background.
     */
    var voiceCancelArmed = false
    var voiceMode = false
    var peerDetailLoading = false
    var profileLoading = false
    var peerRefreshRequested = false
    var emojiCatalog: EmojiPackageCatalog? = null
    var emojiSyncing = false
    var emojiSyncError = ""
    var emojiPanelCategory: String? = null
    /**
     * Voice playback state. stopPlayback resets all of these together. createMessageRow reattaches
     * playingView when it rebuilds the bubble whose content equals playingMessageId.
     */
    var voicePlayer: MediaPlayer? = null
    var playbackCompletion: PlaybackCompletion? = null
    var playingMessageId: String? = null
    var playingView: TextView? = null
    var playingDuration = 0
    var playbackPrepared = false
    /**
     * Runs presencePoller and voiceTimer on the main thread. onDestroy removes every callback and
     * message posted to it.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    // Generation values seen at the last sync; a change means the data must be reloaded.
    var historyStamp = BlacklistGeneration.current
    /**
     * onResume reloads peer settings when this differs from PeerSettingsGeneration.current.
     */
    var relationshipStamp = PeerSettingsGeneration.current

    /**
     * Each slot tracks one kind of request. begin() returns a token for the new request,
     * attach(token, handle) stores the handle so that cancel() can stop it, and the callback
     * receives the same token. Going by the calls below, peerHistorySlot carries the peer settings
     * load, messageSendSlot the blacklist sync, presenceSlot the local history read and
     * historySlot the remote history page.
     */
    val peerHistorySlot = ApiRequestSlot()
    val messageSendSlot = ApiRequestSlot()
    val presenceSlot = ApiRequestSlot()
    val historySlot = ApiRequestSlot()
    val peerDetailSlot = ApiRequestSlot()
    val profileSlot = ApiRequestSlot()
    val emojiSlot = ApiRequestSlot()
    val sollatixSlot = ApiRequestSlot()
    val relationshipSlot = ApiRequestSlot()
    /**
     * Either blacklist flag blocks sending in sendText and canSend, and replaces the intimacy
     * label.
     */
    var blacklistedByMe = false
    var blockedByPeer = false
    /**
     * Holds the settings snapshot's blacklistSynced value. While it is false, onResume starts a
     * blacklist sync.
     */
    var notificationsMuted = false
    /**
     * Set when loadBlacklistStatus starts a sync and read as "sync already started". onStop clears
     * it only when it actually cancels that sync.
     */
    var wasFocused = false
    /**
     * historyLoading covers the remote page load and localLoading the on-device read.
     * messagesLoading covers the peer settings load. renderMessages shows loadError.
     */
    var historyLoading = false
    var localLoading = false
    var loadError = ""
    var messagesLoading = false
    /**
     * Stays false through the first onResume after onCreate, so that resume does not refresh
     * history that onCreate has just requested.
     */
    var resumedOnce = false
    /**
     * Retry flags set by onStop for the load it cancelled. onResume uses them to restart that
     * load, then the load clears its own flag.
     */
    var messagesRetry = false
    var relationshipRetry = false
    var peerRetry = false
    var voiceRetry = false
    /**
     * Cursor of the most recent history request. onResume passes it back to loadHistory when
     * onStop interrupted that request.
     */
    var pendingVoiceTarget: String? = null
    var resumed = false
    var layoutReady = false
    /**
     * Relationship data for the intimacy label. updateIntimacyLabel shows it only when it is
     * non-null, no load is running and neither blacklist flag is set.
     */
    var peerIntimacy: RemoteRelationshipStatus? = null
    var relationshipLoading = false
    var intimacyError = ""
    /**
     * sollatixLoaded means a sollatix settings request was made. onStop clears it only when it
     * cancels a request in flight.
     */
    var sollatixLoaded = false
    var sollatixRetry = false
    var recentStickers: List<String> = emptyList()

    /**
     * Built by ChatActivityFunction with a numeric selector. Each value is cast at the call site:
     * draftStoreLazy is read as TextMessageSender, messageSenderLazy as ChatHistoryRepository,
     * chatRepositoryLazy as BlacklistSyncClient and emojiExecutorLazy as HistoryCacheWorker. The
     * cast at each use therefore fixes the expected type.
     */
    val peerIdLazy = lazy(ChatActivityFunction(this, 15))
    val blacklistRepoLazy = lazy(ChatActivityFunction(this, 3))
    val authManagerLazy = lazy(ChatActivityFunction(this, 4))
    val chatRepositoryLazy = lazy(ChatActivityFunction(this, 5))
    val messageSenderLazy = lazy(ChatActivityFunction(this, 6))
    val emojiExecutorLazy = lazy(ChatActivityFunction(this, 7))
    val draftStoreLazy = lazy(ChatActivityFunction(this, 8))
    val mediaSenderLazy = lazy(ChatActivityFunction(this, 9))
    val connectionLazy = lazy(ChatActivityFunction(this, 10))
    val peerSyncLazy = lazy(ChatActivityFunction(this, 11))
    val executorLazy = lazy(ChatActivityFunction(this, 16))
    val peerSettingsRepositoryLazy = lazy(ChatActivityFunction(this, 0))
    val eventDispatcherLazy = lazy(ChatActivityFunction(this, 1))
    val apiClientLazy = lazy(ChatActivityFunction(this, 2))
    val conversationReadStoreLazy = lazy { app.chat.ConversationReadRepository(this) }
    val voiceMediaStore by lazy { chat.cache.VoiceMediaCache(this) }

    /**
     * Registered on ChatEventBus in onCreate and removed in onDestroy.
     */
    val stateCallback = ChatEventListener(this, 0)
    /**
     * Displayed in list order. applyHistoryPage replaces the whole list and treats its last
     * entries as the newest.
     */
    val messages = ArrayList<ChatMessage>()
    /**
     * Ids of gift messages whose animation was played or deliberately skipped. add() returns false
     * for an id already present, so a gift plays at most once for the life of the activity.
     */
    val giftAnimationsPlayed = LinkedHashSet<String>()
    val loadedMessageIds = LinkedHashSet<String>()
    /**
     * Posted 4 seconds after each onResume and removed in onStop and onDestroy.
     */
    val presencePoller = ChatPollRunnable(this, 0)
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    val imagePicker = registerForActivityResult(m0_2(3), ChatResultHandler(this))
    /**
     * Removed from mainHandler first thing in stopRecording.
     */
    val voiceTimer = ChatPollRunnable(this, 1)

    /**
     * Builds one tab of the emoji panel. A selected tab gets pink text on the
     * profile_quick_background drawable, and other tabs get grey text on a transparent background.
     * A click runs onClick through InvokeOnClickListener.
     */
    fun createTabView(title: String, selected: Boolean, onClick: () -> Any?): TextView {
        val view = TextView(this)
        view.text = title
        view.gravity = Gravity.CENTER
        view.textSize = 13.0f
        view.setTextColor(Color.parseColor(if (selected) "#D92F79" else "#817883"))
        view.setBackgroundResource(
            if (selected) R.drawable.profile_quick_background else android.R.color.transparent
        )
        view.isClickable = true
        view.isFocusable = true
        view.setOnClickListener(InvokeOnClickListener(20, onClick))
        return view
    }

    // Plays the gift animation when it is cached, otherwise downloads it first.
    fun playGiftAnimation(animationUrl: String, animationType: String) {
        // Normalises the type before the support check. For example, " SVGA " becomes "svga".
        val type = animationType.trim().lowercase(Locale.ROOT)
        val supported = FileExtensions.supportedExtensions
        // An unsupported type or a blank URL returns without feedback.
        if (!supported.contains(type) || animationUrl.isBlank()) return

        // An animation already cached opens GiftAnimationActivity right away with the URL and the
        // normalised type.
        if (AnimationManager.hasCachedAnimation(this, animationUrl, type)) {
            startActivity(
                Intent(this, GiftAnimationActivity::class.java)
                    .putExtra("animation_url", animationUrl)
                    .putExtra("animation_type", type)
            )
            return
        }

        val appContext = applicationContext
        // onReady gets true when the file is cached and false when the request is rejected. Every
        // caller waiting on the same key shares the download started below.
        val onReady = AnimationReadyCallback(this, animationUrl, type, 17)
        val safeType = type.trim().lowercase(Locale.ROOT)
        if (animationUrl.isBlank() || !supported.contains(safeType)) {
            onReady.invoke(false)
            return
        }
        if (AnimationManager.hasCachedAnimation(appContext, animationUrl, safeType)) {
            onReady.invoke(true)
            return
        }
        // The key joins type and URL, for example "svga|<url>". The same URL requested as two
        // types therefore downloads twice.
        val key = "$safeType|$animationUrl"
        // The lookup and the insert into pendingRequests happen under one lock on
        // AnimationManager. Only the first caller for a key creates the list and goes on to start
        // the download, and later callers only append their callback.
        synchronized(AnimationManager) {
            val pending = AnimationManager.pendingRequests[key] as ArrayList<Any?>?
            if (pending != null) {
                // A download for this animation is already running; wait for it.
                pending.add(onReady)
                return
            }
            val callbacks = ArrayList<Any?>()
            callbacks.add(onReady)
            AnimationManager.pendingRequests[key] = callbacks
            // init runs under the lock before any loader is read. requireNotNull below throws if
            // init left the chosen loader null.
            AnimationManager.init(appContext)
        }
        // The download callback receives the same key that indexes the list of waiting callbacks.
        val downloadCallback = AnimationDownloadCallback(appContext, animationUrl, safeType, key, 1)
        // "svg" goes to primaryLoader, "svga" to animationLoader, and any other supported type to
        // fallbackLoader, which also receives the type.
        when (safeType) {
            "svg" -> requireNotNull(AnimationManager.primaryLoader).load(animationUrl, downloadCallback)
            "svga" -> requireNotNull(AnimationManager.animationLoader).loadAnimation(animationUrl, downloadCallback)
            else -> requireNotNull(AnimationManager.fallbackLoader).loadAnimation(animationUrl, safeType, downloadCallback)
        }
    }

    /**
     * Starts a current-user request only when none is running and a stored session exists.
     * profileLoading stays true until onStop cancels the request, or the callback with selector 2
     * handles the result.
     */
    fun loadCurrentUser() {
        if (!profileLoading && (authManagerLazy.value as AuthSessionStore).loadSession() != null) {
            profileLoading = true
            val slot = profileSlot
            val token = slot.begin()
            slot.attach(token, apiClient().currentUser(ChatActivityCallback(this, token, 2)))
        }
    }

    /**
     * A refresh request sets peerRefreshRequested even while a load is already running. In that
     * case no second request is started.
     */
    fun loadPersonDetail(refresh: Boolean) {
        val target = peer ?: return
        val peerUserId = target.id ?: return
        if (refresh) {
            peerRefreshRequested = true
        }
        if (!peerDetailLoading) {
            peerDetailLoading = true
            val slot = peerDetailSlot
            val token = slot.begin()
            // The callback gets the token from begin(), so it can be matched to this request in
            // peerDetailSlot.
            slot.attach(token, apiClient().personDetail(peerUserId, ChatActivityCallback(this, token, 1)))
        }
    }

    /**
     * Rebuilds the accessory panel content from scratch and leaves its visibility as it is. A null
     * category shows the built-in emoji grid. A category matching a catalog key shows that
     * category's sticker grid. Any other value shows a status line, which is what happens for the
     * placeholder "__sticker_loading__" tab, because no catalog key equals it.
     */
    fun showEmojiPanel(category: String?) {
        emojiPanelCategory = category
        val panel = LinearLayout(this)
        panel.orientation = LinearLayout.VERTICAL
        panel.setPadding(dp(8), dp(6), dp(8), dp(8))
        val tabs = LinearLayout(this)
        tabs.orientation = LinearLayout.HORIZONTAL
        tabs.gravity = Gravity.CENTER_VERTICAL
        val body = LinearLayout(this)
        body.orientation = LinearLayout.VERTICAL
        tabs.addView(
            createTabView("Emoji", category == null, ChatActivityFunction(this, 13)),
            LinearLayout.LayoutParams(dp(82), dp(44))
        )
        val categories: List<RemoteEmojiCategory> = emojiCatalog?.categories ?: emptyList()
        for (item in categories) {
            tabs.addView(
                createTabView(item.title, category == item.key, CategorySelectFunction(this, item, 19)),
                LinearLayout.LayoutParams(dp(92), dp(44))
            )
        }
        // With an empty or missing catalog, a single placeholder sticker tab stands in for the
        // category tabs.
        if (categories.isEmpty()) {
            tabs.addView(
                createTabView("\u8868\u60c5\u5305", category == "__sticker_loading__", ChatActivityFunction(this, 14)),
                LinearLayout.LayoutParams(dp(92), dp(44))
            )
        }
        val tabScroll = HorizontalScrollView(this)
        tabScroll.isHorizontalScrollBarEnabled = false
        tabScroll.addView(tabs)
        panel.addView(tabScroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)))
        val selected = categories.firstOrNull { it.key == category }
        if (selected == null && category == null) {
            val grid = GridLayout(this)
            // 8 columns; the 24 entries of EMOJIS fill 3 rows.
            grid.columnCount = 8
            for (emoji in EMOJIS) {
                val cell = TextView(this)
                cell.text = emoji
                cell.gravity = Gravity.CENTER
                cell.textSize = 28.0f
                cell.alpha = 1.0f
                cell.setBackgroundColor(0)
                cell.contentDescription = "\u8868\u60c5 " + emoji
                cell.isClickable = true
                cell.isFocusable = true
                cell.setOnClickListener(EmojiClickListener(this, emoji, 1))
                val params = GridLayout.LayoutParams()
                // Width 0 with a column weight of 1.0 makes the 8 cells split the grid width
                // equally.
                params.width = 0
                params.height = dp(48)
                params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1.0f)
                grid.addView(cell, params)
            }
            body.addView(grid)
        } else if (selected != null) {
            val grid = GridLayout(this)
            grid.columnCount = 5
            // Cell width is the screen width minus 36 dp, divided by 5 columns, with a minimum of
            // 56 dp. At 1080 px and density 3: (1080 − 108) / 5 = 194 px, which is above the 168
            // px minimum.
            val cellWidth = ((grid.resources.displayMetrics.widthPixels - dp(36)) / grid.columnCount)
                .coerceAtLeast(dp(56))
            selected.stickers.forEachIndexed { index, sticker ->
                val cell = LinearLayout(this)
                cell.orientation = LinearLayout.VERTICAL
                cell.gravity = Gravity.CENTER
                cell.isClickable = true
                cell.isFocusable = true
                cell.contentDescription = "\u53d1\u9001\u8868\u60c5\u5305 " + sticker.name
                val image = ImageView(this)
                image.scaleType = ImageView.ScaleType.CENTER_INSIDE
                ImageLoader.loadRemoteImage(
                    this, image, sticker.imageUrl, R.drawable.ic_ph_smiley_gray, "sticker",
                    sticker.key
                )
                cell.addView(image, LinearLayout.LayoutParams(dp(54), dp(54)))
                val name = TextView(this)
                name.text = sticker.name
                name.gravity = Gravity.CENTER
                name.textSize = 10.0f
                name.maxLines = 1
                name.setTextColor(Color.parseColor("#817883"))
                cell.addView(name, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(24)))
                cell.setOnClickListener(ItemClickListener(this, sticker, 27))
                val params = GridLayout.LayoutParams()
                params.width = cellWidth
                params.height = dp(84)
                // Cells are placed explicitly by index. Index 7 goes to column 2, row 1.
                params.columnSpec = GridLayout.spec(index % grid.columnCount)
                params.rowSpec = GridLayout.spec(index / grid.columnCount)
                grid.addView(cell, params)
            }
            body.addView(grid)
        } else {
            val status = TextView(this)
            // The text depends on state: syncing, sync failed (with emojiSyncError appended), or
            // an empty catalog. Only the failure text is clickable, and its listener is selector
            // 8.
            status.text = if (emojiSyncing) {
                "\u6b63\u5728\u540c\u6b65\u6e05\u6b22\u8868\u60c5\u5305\u2026"
            } else if (emojiSyncError.isNotBlank()) {
                "\u8868\u60c5\u5305\u540c\u6b65\u5931\u8d25\uff0c\u8f7b\u89e6\u91cd\u8bd5\n" + emojiSyncError
            } else {
                "\u6e05\u6b22\u540e\u53f0\u6682\u672a\u4e0a\u67b6\u8868\u60c5\u5305"
            }
            status.gravity = Gravity.CENTER
            status.textSize = 13.0f
            status.setTextColor(Color.parseColor("#817883"))
            if (emojiSyncError.isNotBlank()) {
                status.setOnClickListener(ChatClickListener(this, 8))
            }
            body.addView(status)
        }
        // Height 0 with weight 1 lets the body fill the space under the 44 dp tab strip.
        panel.addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f))
        binding.chatAccessoryPanel.removeAllViews()
        binding.chatAccessoryPanel.addView(panel)
    }

    /**
     * Clears and rebuilds every row from messages, so any view state not stored in fields is lost.
     * The status line is chosen in order: local read with no messages, remote load with no
     * messages, error with no messages, then no line when there is no error. If none of these
     * apply, it shows an error banner above the existing messages. The loading texts therefore
     * never appear once messages exist.
     */
    fun renderMessages(scrollToEnd: Boolean) {
        binding.messagesContainer.removeAllViews()
        val statusText: String? = if (localLoading && messages.isEmpty()) {
            "\u6b63\u5728\u8bfb\u53d6\u672c\u673a\u804a\u5929\u8bb0\u5f55\u2026"
        } else if (historyLoading && messages.isEmpty()) {
            "\u6b63\u5728\u4ece\u6e05\u6b22\u5e73\u53f0\u52a0\u8f7d\u804a\u5929\u8bb0\u5f55\u2026"
        } else if (loadError.isNotBlank() && messages.isEmpty()) {
            "\u804a\u5929\u8bb0\u5f55\u52a0\u8f7d\u5931\u8d25\n" + loadError + "\n\u8f7b\u89e6\u91cd\u8bd5"
        } else if (loadError.isBlank()) {
            null
        } else {
            "\u804a\u5929\u8bb0\u5f55\u5237\u65b0\u5931\u8d25\uff1a" + loadError + "\n\u8f7b\u89e6\u91cd\u8bd5"
        }
        if (statusText != null) {
            val statusView = TextView(this)
            statusView.text = statusText
            statusView.gravity = Gravity.CENTER
            statusView.setTextColor(Color.parseColor("#C9C0C7"))
            statusView.textSize = 14.0f
            // An empty list gets a 112 dp status block and a list with messages a 54 dp one.
            statusView.minHeight = dp(if (messages.isEmpty()) 112 else 54)
            statusView.setPadding(dp(12), dp(12), dp(12), dp(12))
            // The status view is clickable only when there is an error; selector 1 handles the
            // click.
            if (loadError.isNotBlank()) {
                statusView.isClickable = true
                statusView.isFocusable = true
                statusView.setOnClickListener(ChatClickListener(this, 1))
            }
            binding.messagesContainer.addView(statusView)
        }
        // The load-earlier row needs both flags set by applyHistoryPage. While a history load
        // runs, the row stays visible with changed text but is disabled and has no listener.
        if (hasEarlierMessages && earlierCursor != null) {
            val loadEarlier = TextView(this)
            loadEarlier.text = if (historyLoading) {
                "\u6b63\u5728\u52a0\u8f7d\u66f4\u65e9\u6d88\u606f\u2026"
            } else {
                "\u52a0\u8f7d\u66f4\u65e9\u6d88\u606f"
            }
            loadEarlier.gravity = Gravity.CENTER
            loadEarlier.setTextColor(Color.parseColor("#CDA6C2"))
            loadEarlier.textSize = 13.0f
            loadEarlier.minHeight = dp(48)
            loadEarlier.isEnabled = !historyLoading
            if (!historyLoading) {
                loadEarlier.setOnClickListener(ChatClickListener(this, 0))
            }
            binding.messagesContainer.addView(loadEarlier)
        }
        // Tracks the timestamp of the previous message, not of the previous label. At 10:00, 10:03
        // and 10:06, only 10:00 gets a label, because each gap is 3 minutes. Messages with
        // timestamp 0 get no label and leave the window unchanged.
        var lastTimestamp: Long? = null
        for (message in messages) {
            val timestamp = message.timestamp
            if (timestamp > 0L) {
                val previous = lastTimestamp?.takeIf { it > 0L }
                // Messages less than five minutes apart share one time label.
                if (previous == null || timestamp - previous >= 300_000L) {
                    val label = TextView(this)
                    val now = System.currentTimeMillis()
                    val zone = TimeZone.getDefault()
                    val time = Calendar.getInstance(zone)
                    time.timeInMillis = timestamp
                    val today = Calendar.getInstance(zone)
                    today.timeInMillis = now
                    val yesterday = today.clone() as Calendar
                    // Yesterday is today minus one day on a cloned Calendar, so on 1 January it
                    // correctly falls on 31 December of the previous year.
                    yesterday.add(Calendar.DAY_OF_YEAR, -1)
                    var prefix = ""
                    // Era, year and day of year are compared in the default time zone. Today gets
                    // no prefix, yesterday a fixed prefix, the same year a month-and-day prefix,
                    // and other years a full date. HH:mm is always appended.
                    if (time.get(Calendar.ERA) != today.get(Calendar.ERA)
                        || time.get(Calendar.YEAR) != today.get(Calendar.YEAR)
                        || time.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)
                    ) {
                        if (time.get(Calendar.ERA) == yesterday.get(Calendar.ERA)
                            && time.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                            && time.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
                        ) {
                            prefix = "\u6628\u5929 "
                        } else if (time.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                            val format = SimpleDateFormat("M\u6708d\u65e5 ", Locale.CHINA)
                            format.timeZone = zone
                            prefix = format.format(Date(timestamp))
                        } else {
                            val format = SimpleDateFormat("yyyy\u5e74M\u6708d\u65e5 ", Locale.CHINA)
                            format.timeZone = zone
                            prefix = format.format(Date(timestamp))
                        }
                    }
                    val clock = SimpleDateFormat("HH:mm", Locale.CHINA)
                    clock.timeZone = zone
                    label.text = prefix + clock.format(Date(timestamp))
                    label.gravity = Gravity.CENTER
                    label.setTextColor(Color.parseColor("#817883"))
                    label.textSize = 11.0f
                    label.setPadding(dp(12), dp(12), dp(12), dp(4))
                    // The labels are hidden from accessibility services; each bubble has its own
                    // description.
                    label.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    binding.messagesContainer.addView(label)
                }
            }
            binding.messagesContainer.addView(createMessageRow(message))
            if (timestamp > 0L) {
                lastTimestamp = timestamp
            }
        }
        if (scrollToEnd) {
            // Scrolls with animation only when there is at least one message.
            scrollToBottom(messages.isNotEmpty())
        }
    }

    /**
     * Either blacklist flag overrides every other state. Otherwise the label shows loading, then
     * the status, then the retry text after an error, then the default text. The
     * contentDescription afterwards joins the current title, status and intimacy texts, so it
     * reflects whatever those views hold at the time of the call.
     */
    fun updateIntimacyLabel() {
        val status = peerIntimacy
        binding.chatIntimacy.text = if (!blacklistedByMe && !blockedByPeer) {
            if (relationshipLoading) {
                "\u4eb2\u5bc6\u5ea6\u540c\u6b65\u4e2d"
            } else if (status != null) {
                val builder = StringBuilder()
                builder.append(
                    "\u4eb2\u5bc6\u5ea6 " + formatNumber(status.intimacyValue) + " \u00b7 Lv" +
                        status.currentLevel.level
                )
                if (status.currentLevel.isCloseFriend) {
                    builder.append(" \u00b7 \u5bc6\u53cb")
                }
                builder.toString()
            } else if (intimacyError.isNotBlank()) {
                "\u4eb2\u5bc6\u5ea6\u540c\u6b65\u5931\u8d25 \u00b7 \u70b9\u51fb\u91cd\u8bd5"
            } else {
                "\u4eb2\u5bc6\u5ea6 \u00b7 \u70b9\u51fb\u67e5\u770b"
            }
        } else {
            "\u5df2\u7ecf\u52a0\u5165\u9ed1\u540d\u5355"
        }
        val identity = binding.chatIdentityBlock
        val title = binding.chatTitle.text
        val online = binding.chatStatus.text
        val intimacy = binding.chatIntimacy.text
        identity.contentDescription = title.toString() + "\uff0c" + online + "\uff0c" + intimacy +
            "\uff0c\u70b9\u51fb\u67e5\u770b\u5168\u90e8\u4eb2\u5bc6\u7b49\u7ea7"
    }

    /**
     * Also cancels the system notification with a null tag and an id from the person id. Masking
     * with 0x3ff keeps the id in 4200..5223, so two person ids can map to the same id.
     */
    fun clearNotifications(personId: String) {
        ChatNotificationStore(this).clearPerson(personId)
        NotificationManagerCompat.from(this).cancel(null, (personId.hashCode() and 0x3ff) + 4200)
    }

    fun scrollToBottom(animate: Boolean) {
        // Posted to chatScroll so it runs after the rows just added have been laid out.
        binding.chatScroll.post(ActivityFlagRunnable(this, animate, 3))
    }

    /**
     * Sends the image or voice draft stored on disk for the peer. After setMediaSending(true),
     * every exit reports through callback, either directly or through MediaMessageSender.finish or
     * the API result callbacks.
     */
    fun sendMedia(durationSeconds: Int, type: String) {
        val target = peer
        // No peer, or a send already running, returns without a callback and without changing the
        // button state.
        if (target == null || mediaSendInProgress) return
        setMediaSending(true)
        val sender = mediaSenderLazy.value as MediaMessageSender
        val callback = ChatPeerCallback(this, target, 0)
        val ownerUserId = sender.ownerUserId()
        val targetUserId = target.id.trim()
        val mediaType = type.trim()
        if (ownerUserId == null) {
            callback.invoke(
                ApiResult.Failure(
                    ApiFailure.Unauthorized("\u8bf7\u5148\u767b\u5f55\u540e\u518d\u53d1\u9001\u5a92\u4f53\u6d88\u606f")
                )
            )
            return
        }
        // Accepts only a well-formed peer id other than the sender, type "image" with duration 0,
        // or type "voice" with 1..60 seconds. A 61-second voice message falls through to the
        // invalid-parameters failure at the end.
        if (MediaMessageSender.USER_ID_PATTERN.matches(targetUserId) && targetUserId != ownerUserId &&
            setOf("image", "voice").contains(mediaType) &&
            (mediaType != "image" || durationSeconds == 0) &&
            (mediaType != "voice" || durationSeconds in 1..60)
        ) {
            // Only one media message per conversation may be in flight.
            val flightKey = "$ownerUserId:$targetUserId"
            // Set.add returns false when the key is present, so a second send for the same owner
            // and peer fails here. That early callback is not passed the key, because the key
            // belongs to the other send.
            val added = synchronized(MediaMessageSender.LOCK) {
                MediaMessageSender.IN_FLIGHT.add(flightKey)
            }
            if (!added) {
                callback.invoke(
                    ApiResult.Failure(
                        ApiFailure.Business(-1, "\u5a92\u4f53\u6d88\u606f\u6b63\u5728\u53d1\u9001\uff0c\u8bf7\u7a0d\u5019")
                    )
                )
                return
            }
            val existing = sender.pendingFor(ownerUserId, targetUserId)
            // A stored pending draft of another type or duration blocks new media until the
            // original is retried. MediaMessageSender.finish receives the flight key along with
            // the failure.
            if (existing != null && (existing.type != mediaType || existing.duration != durationSeconds)) {
                MediaMessageSender.finish(
                    flightKey,
                    ApiResult.Failure(
                        ApiFailure.Business(
                            -1,
                            "\u4e0a\u4e00\u6761\u5a92\u4f53\u6d88\u606f\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\uff0c\u8bf7\u5148\u91cd\u8bd5\u539f\u6d88\u606f"
                        )
                    ),
                    callback
                )
                return
            }
            // A new draft gets a lowercase random UUID as request id and an empty mediaUrl, which
            // marks it as not yet uploaded.
            val pending = existing ?: PendingMediaDraft(
                UUID.randomUUID().toString().lowercase(Locale.ROOT), targetUserId, mediaType, durationSeconds, ""
            )
            val draft = MediaFiles.pendingMediaFile(sender.appContext, targetUserId, mediaType)
            var payload: MediaPayload? = null
            // Images are checked by MediaFiles.probeImage. Voice is accepted as audio/mp4 with
            // extension m4a only when the file is 1 to 1,048,576 bytes.
            if (draft != null && draft.isFile) {
                if (mediaType == "image") {
                    payload = MediaFiles.probeImage(draft)
                } else {
                    val length = draft.length()
                    if (length in 1L..1_048_576L) {
                        payload = MediaPayload("audio/mp4", "m4a", draft)
                    }
                }
            }
            if (payload == null) {
                // The draft file is discarded only when there is no pending record, so a message
                // awaiting confirmation keeps its file.
                if (existing == null) {
                    sender.discardDraft(ownerUserId, targetUserId, mediaType)
                }
                MediaMessageSender.finish(
                    flightKey,
                    ApiResult.Failure(
                        ApiFailure.Business(
                            -1,
                            "\u672c\u673a\u5a92\u4f53\u8349\u7a3f\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6216\u5f55\u5236"
                        )
                    ),
                    callback
                )
                return
            }
            // Only a new draft is persisted. If that fails, the send stops before any network
            // call.
            if (existing == null && !sender.savePending(ownerUserId, pending)) {
                MediaMessageSender.finish(
                    flightKey,
                    ApiResult.Failure(
                        ApiFailure.Configuration(
                            "\u65e0\u6cd5\u5b89\u5168\u4fdd\u5b58\u5a92\u4f53\u8bf7\u6c42\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                        )
                    ),
                    callback
                )
                return
            }
            // Queues a local entry before the network call, with content "type:duration:url", e.g.
            // "voice:12:" before upload. The status is UPLOADING when no URL exists yet and
            // SENDING otherwise.
            sender.localStore.enqueueMessage(
                ownerUserId,
                targetUserId,
                pending.requestId,
                mediaType,
                mediaType + ":" + pending.duration + ":" + pending.mediaUrl,
                "chat_media/$ownerUserId/$targetUserId",
                if (pending.mediaUrl.isEmpty()) "UPLOADING" else "SENDING",
                null
            )
            if (pending.mediaUrl.isNotEmpty()) {
                // Already uploaded: retry the send with the same request id.
                sender.api.sendMedia(
                    pending.targetUserId, pending.requestId, pending.type, pending.mediaUrl, pending.duration,
                    callback = MediaSendCallback(pending, ownerUserId, sender, flightKey, callback)
                )
                return
            }
            // Upload goes first; MediaUploadCallback receives everything it needs to continue with
            // the send.
            sender.api.uploadChatMedia(
                payload.mimeType, payload.extension, payload.file,
                MediaUploadCallback(mediaType, durationSeconds, sender, flightKey, callback, pending, ownerUserId, targetUserId)
            )
            return
        }
        // Reached when the parameter checks above fail.
        callback.invoke(
            ApiResult.Failure(
                ApiFailure.Business(
                    -1,
                    "\u5a92\u4f53\u6d88\u606f\u53c2\u6570\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6216\u5f55\u5236"
                )
            )
        )
    }

    fun sendInputText() {
        val text = binding.messageInput.text.toString()
        // Keeps the accessory panel open only when it is visible and the screen is not in voice
        // mode.
        sendText(text, true, binding.chatAccessoryPanel.visibility == View.VISIBLE && !voiceMode)
    }

    /**
     * Checks run in order: a send already running, blacklisted by me, blocked by the peer, empty
     * after trimming, then length. Length counts code points, so an emoji outside the BMP counts
     * as 1 even though it is 2 chars.
     */
    fun sendText(text: String, fromInput: Boolean, keepPanel: Boolean) {
        if (sendInProgress) {
            Toast.makeText(this, "\u6d88\u606f\u6b63\u5728\u53d1\u9001\uff0c\u8bf7\u7a0d\u5019", Toast.LENGTH_SHORT).show()
            return
        }
        if (blacklistedByMe) {
            Toast.makeText(this, "\u5df2\u7ecf\u6dfb\u52a0\u81f3\u9ed1\u540d\u5355", Toast.LENGTH_SHORT).show()
            return
        }
        if (blockedByPeer) {
            Toast.makeText(this, "\u5df2\u88ab\u5bf9\u65b9\u6dfb\u52a0\u81f3\u9ed1\u540d\u5355", Toast.LENGTH_SHORT).show()
            return
        }
        val message = text.trim()
        if (message.isEmpty()) {
            if (fromInput) {
                binding.messageInput.error = "\u8bf7\u8f93\u5165\u6d88\u606f"
            }
            return
        }
        if (message.codePointCount(0, message.length) <= 10000) {
            val target = requireNotNull(peer)
            // A stored unconfirmed text that differs from this one blocks the send. From the input
            // field, the stored text is put back so it can be resent as is. Other callers only get
            // a toast.
            val pendingText = (draftStoreLazy.value as TextMessageSender).pendingTextFor(target.id)
            if (pendingText != null && pendingText != message) {
                if (fromInput) {
                    binding.messageInput.setText(pendingText)
                    binding.messageInput.setSelection(pendingText.length)
                    Toast.makeText(
                        this,
                        "\u4e0a\u4e00\u6761\u6d88\u606f\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\uff0c\u5df2\u6062\u590d\u539f\u6587\uff0c\u8bf7\u518d\u6b21\u53d1\u9001",
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
                Toast.makeText(
                    this,
                    "\u4e0a\u4e00\u6761\u6d88\u606f\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5",
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            // From here on every exit reports through callback, directly or through
            // TextMessageSender.finish or TextSendCallback.
            setTextSending(true)
            val sender = draftStoreLazy.value as TextMessageSender
            val callback = TextSendResultCallback(this, fromInput, message, keepPanel, target)
            val targetUserId = target.id.trim()
            val trimmed = message.trim()
            val ownerUserId = sender.ownerUserId()
            if (ownerUserId == null) {
                callback.invoke(
                    ApiResult.Failure(
                        ApiFailure.Unauthorized("\u8bf7\u5148\u767b\u5f55\u540e\u518d\u53d1\u9001\u6d88\u606f")
                    )
                )
                return
            }
            // The peer id must be a positive decimal without a leading zero. For example, "0" and
            // "007" are rejected.
            if (!Regex("[1-9][0-9]*").matches(targetUserId)) {
                callback.invoke(
                    ApiResult.Failure(
                        ApiFailure.Business(-1, "\u804a\u5929\u5bf9\u8c61\u65e0\u6548\uff0c\u8bf7\u8fd4\u56de\u540e\u5237\u65b0")
                    )
                )
                return
            }
            if (trimmed.isEmpty()) {
                callback.invoke(ApiResult.Failure(ApiFailure.Business(-1, "\u8bf7\u8f93\u5165\u6d88\u606f")))
                return
            }
            if (trimmed.codePointCount(0, trimmed.length) <= 10000) {
                // Only one text message per conversation may be in flight.
                val flightKey = "$ownerUserId:$targetUserId"
                val added = synchronized(TextMessageSender.LOCK) {
                    TextMessageSender.IN_FLIGHT.add(flightKey)
                }
                if (!added) {
                    callback.invoke(
                        ApiResult.Failure(
                            ApiFailure.Business(-1, "\u6d88\u606f\u6b63\u5728\u53d1\u9001\uff0c\u8bf7\u7a0d\u5019")
                        )
                    )
                    return
                }
                // A stored pending text equal to this one is reused with its request id. A
                // different stored text rejects the send.
                val existing = sender.pendingFor(ownerUserId, targetUserId)
                if (existing != null && existing.message != trimmed) {
                    TextMessageSender.finish(
                        flightKey,
                        ApiResult.Failure(
                            ApiFailure.Business(
                                -1,
                                "\u4e0a\u4e00\u6761\u6d88\u606f\u53d1\u9001\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\uff0c\u8bf7\u5148\u91cd\u8bd5\u4e0a\u4e00\u6761"
                            )
                        ),
                        callback
                    )
                    return
                }
                val pending = existing ?: PendingText(UUID.randomUUID().toString(), trimmed)
                if (existing == null) {
                    var saved = false
                    // The save runs under PendingTextStore.LOCK. A missing record counts as a
                    // failed save and ends with a Configuration failure.
                    synchronized(PendingTextStore.LOCK) {
                        val record = PendingTextStore.recordFor(ownerUserId, targetUserId)
                        if (record != null) {
                            saved = sender.pendingStore.savePending(record, pending)
                        }
                    }
                    if (!saved) {
                        TextMessageSender.finish(
                            flightKey,
                            ApiResult.Failure(
                                ApiFailure.Configuration(
                                    "\u65e0\u6cd5\u5b89\u5168\u4fdd\u5b58\u6d88\u606f\u8bf7\u6c42\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                                )
                            ),
                            callback
                        )
                        return
                    }
                }
                // Queues the local entry as SENDING before calling the API.
                sender.localStore.enqueueMessage(
                    ownerUserId, targetUserId, pending.requestId, "text", pending.message, null, "SENDING", null
                )
                sender.api.sendText(
                    targetUserId, pending.message, pending.requestId,
                    TextSendCallback(pending, ownerUserId, targetUserId, sender, flightKey, callback)
                )
                return
            }
            callback.invoke(
                ApiResult.Failure(ApiFailure.Business(-1, "\u6d88\u606f\u6700\u591a 10000 \u4e2a\u5b57\u7b26"))
            )
            return
        }
        // A text over the limit sets an error on the input field when it came from there, and
        // shows a toast otherwise.
        if (fromInput) {
            binding.messageInput.error = "\u6d88\u606f\u6700\u591a 10000 \u4e2a\u5b57\u7b26"
            return
        }
        Toast.makeText(this, "\u6d88\u606f\u6700\u591a 10000 \u4e2a\u5b57\u7b26", Toast.LENGTH_SHORT).show()
    }

    /**
     * Disables and dims the image, emoji and voice buttons to 0.55 alpha. The hold-to-talk button
     * is disabled but not dimmed.
     */
    fun setMediaSending(sending: Boolean) {
        mediaSendInProgress = sending
        val enabled = !sending
        binding.imageButton.isEnabled = enabled
        binding.imageButton.alpha = if (sending) 0.55f else 1.0f
        binding.emojiButton.isEnabled = enabled
        binding.emojiButton.alpha = if (sending) 0.55f else 1.0f
        binding.voiceButton.isEnabled = enabled
        binding.voiceButton.alpha = if (sending) 0.55f else 1.0f
        binding.voiceHoldButton.isEnabled = enabled
    }

    fun setTextSending(sending: Boolean) {
        sendInProgress = sending
        binding.sendButton.isEnabled = !sending
        binding.sendButton.alpha = if (sending) 0.55f else 1.0f
    }

    /**
     * Messages whose content is one of the two fixed revoked texts get no menu. My revocable text
     * gets two options, my other revocable messages one, and other text messages one. Everything
     * else gets none, and no dialog is shown. ChoiceClickListener receives the same options array
     * the dialog shows.
     */
    fun showMessageActions(message: ChatMessage) {
        val revokedTexts = setOf(
            "\u6d88\u606f\u5df2\u64a4\u56de",
            "\u4f60\u64a4\u56de\u4e86\u4e00\u6761\u6d88\u606f"
        )
        val options: Array<String> = if (revokedTexts.contains(message.content)) {
            emptyArray()
        } else if (message.mine && message.canRevoke && message.type == MessageType.TEXT) {
            arrayOf("\u590d\u5236", "\u64a4\u56de\u6d88\u606f")
        } else if (message.mine && message.canRevoke) {
            arrayOf("\u64a4\u56de\u6d88\u606f")
        } else if (message.type == MessageType.TEXT) {
            arrayOf("\u590d\u5236")
        } else {
            emptyArray()
        }
        if (options.isEmpty()) return
        val values = arrayOf<CharSequence>(*options)
        val listener = ChoiceClickListener(options, this, message, 4)
        StyledDialog(
            this,
            DialogSpec(
                "\u6d88\u606f\u64cd\u4f5c", null, null, values, -1, listener, null, null, "\u53d6\u6d88", null,
                true, true, null
            )
        ).show()
    }

    /**
     * Shown only while the activity is neither finishing nor destroyed. The retry button's
     * listener carries the pending draft.
     */
    fun showPendingMediaDialog(pending: PendingMediaDraft) {
        if (!isFinishing && !isDestroyed) {
            val kind = if (pending.type == "image") "\u56fe\u7247" else "\u8bed\u97f3"
            val title = "\u6709\u4e00\u6761" + kind + "\u6d88\u606f\u5f85\u786e\u8ba4"
            val retry = DialogClickListener(this, pending, 6)
            StyledDialog(
                this,
                DialogSpec(
                    title,
                    "\u4e0a\u6b21\u53d1\u9001\u7ed3\u679c\u672a\u80fd\u786e\u8ba4\u3002\u4e3a\u907f\u514d\u91cd\u590d\u6263\u8d39\uff0c\u53ea\u80fd\u4f7f\u7528\u540c\u4e00\u8bf7\u6c42\u91cd\u8bd5\uff0c\u6210\u529f\u6216\u5e73\u53f0\u660e\u786e\u62d2\u7edd\u540e\u624d\u80fd\u53d1\u9001\u65b0\u7684\u5a92\u4f53\u6d88\u606f\u3002",
                    null, null, -1, null, "\u91cd\u8bd5", retry, "\u7a0d\u540e", null, true, true, null
                )
            ).show()
        }
    }

    /**
     * Resets the label before clearing playingDuration, since bindVoiceLabel needs the duration.
     * The completion is invoked once and then dropped.
     */
    fun stopPlayback() {
        val view = playingView
        if (view != null) {
            bindVoiceLabel(view, playingDuration, false)
        }
        voicePlayer?.release()
        voicePlayer = null
        playbackCompletion?.invoke()
        playbackCompletion = null
        playingMessageId = null
        playingView = null
        playingDuration = 0
        playbackPrepared = false
    }

    /**
     * Runs at most once until onStop cancels it, because wasFocused is set here and cleared only
     * there. The sync goes through messageSendSlot, and ChatSyncCallback uses selector 1.
     */
    fun loadBlacklistStatus() {
        val target = peer
        if (target == null || wasFocused) return
        wasFocused = true
        notificationsMuted = false
        relationshipRetry = false
        val slot = messageSendSlot
        val token = slot.begin()
        slot.attach(token, (chatRepositoryLazy.value as BlacklistSyncClient).sync(ChatSyncCallback(this, token, target, 1)))
    }

    /**
     * The overlay is visible only while a recorder exists. The armed-cancel state switches both
     * the text and the background.
     */
    fun updateRecordingOverlay(seconds: Int) {
        val overlay = binding.recordingOverlay
        overlay.visibility = if (voiceRecorder == null) View.GONE else View.VISIBLE
        overlay.text = if (voiceCancelArmed) {
            "\u677e\u5f00\u53d6\u6d88\n" + formatDuration(seconds)
        } else {
            "\u6b63\u5728\u5f55\u97f3 " + formatDuration(seconds) + "\n\u4e0a\u6ed1\u53d6\u6d88"
        }
        overlay.setBackgroundResource(
            if (voiceCancelArmed) {
                R.drawable.chat_recording_cancel_overlay_background
            } else {
                R.drawable.chat_recording_overlay_background
            }
        )
    }

    fun bindVoiceLabel(view: TextView, seconds: Int, playing: Boolean) {
        view.text = "\u8bed\u97f3 " + formatDuration(seconds)
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play, 0, 0, 0
        )
        view.compoundDrawablePadding = dp(8)
        // The icon tint copies currentTextColor at call time. createMessageRow therefore sets the
        // text color before calling this.
        view.compoundDrawableTintList = ColorStateList.valueOf(view.currentTextColor)
        view.contentDescription = if (playing) {
            "\u8bed\u97f3\u64ad\u653e\u4e2d\uff0c\u70b9\u51fb\u6682\u505c"
        } else {
            "\u8bed\u97f3\u5df2\u6682\u505c\u6216\u672a\u64ad\u653e\uff0c\u70b9\u51fb\u64ad\u653e"
        }
    }

    /**
     * Picks the bubble by MessageType ordinal: 0 text, 1 image, 2 voice, 3 gift card (a text
     * bubble when gift is null), 4 a plain label. This mapping depends on the enum's declaration
     * order. My messages put the bubble before the avatar; the peer's messages reverse that.
     */
    @Retained
    fun createMessageRow(message: ChatMessage): View {
        val target = requireNotNull(peer)
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        val mine = message.mine
        val content = message.content
        row.gravity = if (mine) Gravity.TOP or Gravity.END else Gravity.TOP or Gravity.START
        row.setPadding(0, dp(6), 0, dp(6))
        val avatar = ImageView(this)
        if (mine) {
            SelfAvatarLoader.load(this, avatar)
        } else {
            ImageLoader.loadRemoteImage(this, avatar, target.imageUrl, target.imageRes)
        }
        avatar.scaleType = ImageView.ScaleType.CENTER_CROP
        avatar.setBackgroundResource(R.drawable.dynamic_avatar_circle)
        avatar.clipToOutline = true
        avatar.contentDescription = if (mine) "\u6211\u7684\u5934\u50cf" else target.name + "\u7684\u5934\u50cf"
        avatar.isClickable = true
        avatar.isFocusable = true
        avatar.setOnClickListener(ChatItemClickListener(message, this, 0))
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = if (mine) Gravity.END else Gravity.START
        val bubble: View = when (message.type.ordinal) {
            0 -> createTextBubble(message)
            1 -> {
                val image = ImageView(this)
                image.scaleType = ImageView.ScaleType.CENTER_CROP
                image.setBackgroundResource(R.drawable.chat_bubble_them)
                image.clipToOutline = true
                image.contentDescription = describeMessage(message)
                val mediaKey = message.mediaKey
                ImageLoader.loadPostImage(
                    this, image, content, "chat-image", if (mediaKey.isBlank()) message.fallbackKey else mediaKey
                )
                image.setOnClickListener(ChatItemClickListener(this, message))
                image.setOnLongClickListener(ChatLongClickListener(this, message, 2))
                image.layoutParams = LinearLayout.LayoutParams(dp(196), dp(196))
                image
            }
            2 -> {
                val label = TextView(this)
                label.gravity = Gravity.CENTER_VERTICAL
                val duration = message.duration
                label.setTextColor(if (!mine) Color.parseColor("#403744") else Color.WHITE)
                label.setBackgroundResource(if (mine) R.drawable.chat_bubble_me else R.drawable.chat_bubble_them)
                label.setPadding(dp(16), dp(10), dp(16), dp(10))
                label.textSize = 14.0f
                // Width grows 2 dp per second after clamping the duration to 1..30. 10 seconds
                // gives 112 dp and 45 seconds gives 152 dp.
                label.minWidth = dp((duration.coerceIn(1, 30) * 2 + 92).coerceAtMost(212))
                label.minHeight = dp(44)
                val player = voicePlayer
                // The playing state requires a matching id and a player that reports isPlaying.
                // The rebuilt view is stored in playingView so stopPlayback resets the view
                // actually on screen.
                val playing = playingMessageId == content && player != null && player.isPlaying
                bindVoiceLabel(label, duration, playing)
                if (playingMessageId == content) {
                    playingView = label
                }
                label.setOnClickListener(ViewItemClickListener(this, message, label, 4))
                label.setOnLongClickListener(ChatLongClickListener(this, message, 1))
                label
            }
            3 -> {
                val gift = message.gift
                if (gift != null) {
                    val card = LinearLayout(this)
                    card.orientation = LinearLayout.HORIZONTAL
                    card.gravity = Gravity.CENTER_VERTICAL
                    card.setBackgroundResource(if (mine) R.drawable.chat_bubble_me else R.drawable.chat_bubble_them)
                    card.setPadding(dp(12), dp(10), dp(14), dp(10))
                    val icon = ImageView(this)
                    icon.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    ImageLoader.loadRemoteImage(this, icon, gift.imageUrl, R.drawable.ic_ph_gift_pink, "gift")
                    icon.contentDescription = gift.title
                    val iconParams = LinearLayout.LayoutParams(dp(54), dp(54))
                    iconParams.marginEnd = dp(10)
                    card.addView(icon, iconParams)
                    val texts = LinearLayout(this)
                    texts.orientation = LinearLayout.VERTICAL
                    val title = TextView(this)
                    title.text = gift.title
                    title.textSize = 15.0f
                    title.setTextColor(if (!mine) Color.parseColor("#403744") else Color.WHITE)
                    title.setTypeface(title.typeface, android.graphics.Typeface.BOLD)
                    texts.addView(title)
                    val quantity = TextView(this)
                    quantity.text = "\u793c\u7269 \u00d7" + gift.quantity
                    quantity.textSize = 12.0f
                    quantity.setTextColor(Color.parseColor(if (mine) "#FFF2F8" else "#817883"))
                    texts.addView(quantity)
                    card.addView(texts)
                    card.minimumHeight = dp(74)
                    card.contentDescription = describeMessage(message)
                    card.setOnLongClickListener(ChatLongClickListener(this, message, 0))
                    card
                } else {
                    createTextBubble(message)
                }
            }
            4 -> {
                val label = TextView(this)
                label.text = if (content.isBlank()) {
                    if (content.contains("\u89c6\u9891\u901a\u8bdd")) {
                        "\u89c6\u9891\u901a\u8bdd\u5df2\u53d6\u6d88"
                    } else {
                        "\u8bed\u97f3\u901a\u8bdd\u5df2\u53d6\u6d88"
                    }
                } else {
                    content
                }
                label.setTextColor(if (!mine) Color.parseColor("#403744") else Color.WHITE)
                label.setBackgroundResource(if (mine) R.drawable.chat_bubble_me else R.drawable.chat_bubble_them)
                label.setPadding(dp(14), dp(10), dp(14), dp(10))
                label.textSize = 14.0f
                label.maxWidth = dp(278)
                label.minHeight = dp(44)
                label.setOnClickListener(ChatItemClickListener(message, this, 1))
                label.contentDescription = describeMessage(message)
                label
            }
            else -> throw NoWhenBranchMatchedException()
        }
        column.addView(bubble)
        if (mine) {
            row.addView(column, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // My VIP badge comes from the stored session's user; the peer's comes from target.vip.
            val vip = (authManagerLazy.value as AuthSessionStore).loadSession()?.user?.vip
            val avatarColumn = wrapAvatar(avatar, vip)
            val params = LinearLayout.LayoutParams(dp(52), LinearLayout.LayoutParams.WRAP_CONTENT)
            params.marginStart = dp(8)
            row.addView(avatarColumn, params)
            return row
        }
        val avatarColumn = wrapAvatar(avatar, target.vip)
        val params = LinearLayout.LayoutParams(dp(52), LinearLayout.LayoutParams.WRAP_CONTENT)
        params.marginEnd = dp(8)
        row.addView(avatarColumn, params)
        row.addView(column, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return row
    }

    /**
     * Only ACTION_DOWN inside the visible area of chatScroll counts. The hit test runs before
     * dispatch, and the keyboard and panel are closed after the normal dispatch, so taps still
     * reach the message views.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // A tap inside the message list closes the keyboard and the accessory panel.
        val touchInChat = if (::binding.isInitialized && event.actionMasked == MotionEvent.ACTION_DOWN) {
            val scroll = binding.chatScroll
            val rect = Rect()
            scroll.getGlobalVisibleRect(rect) && rect.contains(event.rawX.toInt(), event.rawY.toInt())
        } else {
            false
        }
        val handled = super.dispatchTouchEvent(event)
        if (touchInChat) {
            hideKeyboard()
            if (binding.chatAccessoryPanel.visibility == View.VISIBLE) {
                hideAccessoryPanel()
            }
            binding.chatRoot.post(ChatActivityRunnable(this, 0))
        }
        return handled
    }

    /**
     * My own messages are logged in SentMessageLog before the merge. The merge runs on the
     * repository executor. Nothing happens after onDestroy sets cancelled, and a missing account
     * reports null to the callback.
     */
    fun mergeRemoteMessage(message: RemoteChatMessage) {
        val target = peer ?: return
        if (message.mine) {
            SentMessageLog(this).record(target.id, message.id, message.content)
        }
        val repository = messageSenderLazy.value as ChatHistoryRepository
        val callback = ChatPeerCallback(this, target, 1)
        if (!repository.cancelled.get()) {
            val account = repository.currentAccount()
            if (account == null) {
                callback.invoke(null)
                return
            }
            repository.executor.execute(RemoteMessageMergeTask(repository, account, target.id, message, callback))
        }
    }

    /**
     * Replaces the whole list with the page. Earlier pages are offered only while the server
     * reports more and fewer than 200 messages are held. With exactly 200 messages, the cursor
     * becomes null.
     */
    fun applyHistoryPage(page: HistoryPage) {
        val previousIds = LinkedHashSet<String>()
        for (message in messages) {
            previousIds.add(message.id)
        }
        val loadedBefore = historyLoaded
        messages.clear()
        messages.addAll(page.messages)
        val more = page.hasMore && messages.size < 200
        hasEarlierMessages = more
        earlierCursor = if (!more) null else page.nextBeforeId
        val played = giftAnimationsPlayed
        // firstOrNull stops at the first match, so only that gift enters played. Other new gifts
        // in the same page can still match on a later load.
        if (loadedBefore) {
            // Play the newest gift that arrived since the last load.
            val newGift = messages.asReversed().firstOrNull {
                !it.mine && it.type == MessageType.GIFT && !previousIds.contains(it.id) && played.add(it.id)
            }
            val gift = newGift?.gift
            if (gift != null) {
                playGiftAnimation(gift.animationUrl, gift.animationType)
            }
            return
        }
        // On the first load every gift already in history is marked played, so opening the chat
        // replays none.
        val gifts = messages.filter { it.type == MessageType.GIFT }
        for (gift in gifts) {
            played.add(gift.id)
        }
    }

    /**
     * Checks run in order: a send already running, then a pending media draft for the peer (shown
     * as a dialog), then the login and blacklist rules of canSend.
     */
    fun canSendMedia(peerUserId: String): Boolean {
        if (mediaSendInProgress) {
            Toast.makeText(this, "\u5a92\u4f53\u6d88\u606f\u6b63\u5728\u53d1\u9001\uff0c\u8bf7\u7a0d\u5019", Toast.LENGTH_SHORT).show()
            return false
        }
        val pending = (mediaSenderLazy.value as MediaMessageSender).pendingForPeer(peerUserId)
        if (pending != null) {
            showPendingMediaDialog(pending)
            return false
        }
        return canSend()
    }

    fun canSend(): Boolean {
        // A missing session, or a user id of 0 or less, counts as logged out.
        val userId = (authManagerLazy.value as AuthSessionStore).loadSession()?.user?.id?.takeIf { it > 0L }
        if (userId == null) {
            StyledDialog(
                this,
                DialogSpec(
                    "\u8bf7\u5148\u767b\u5f55",
                    "\u5f53\u524d\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u91cd\u65b0\u767b\u5f55\u540e\u624d\u80fd\u53d1\u9001\u6d88\u606f\u3001\u8d60\u793c\u6216\u53d1\u8d77\u901a\u8bdd\u3002",
                    null, null, -1, null, "\u77e5\u9053\u4e86", null, null, null, true, true, null
                )
            ).show()
            return false
        }
        if (!blacklistedByMe && !blockedByPeer) return true
        Toast.makeText(
            this,
            if (blacklistedByMe) "\u5df2\u7ecf\u6dfb\u52a0\u81f3\u9ed1\u540d\u5355" else "\u5df2\u88ab\u5bf9\u65b9\u6dfb\u52a0\u81f3\u9ed1\u540d\u5355",
            Toast.LENGTH_SHORT
        ).show()
        return false
    }

    /**
     * The badge view is always added, so rows keep the same height. It is GONE unless vip is true,
     * and null counts as not VIP. The −8 dp top margin pulls it over the bottom of the avatar.
     */
    fun wrapAvatar(avatar: ImageView, vip: Boolean?): LinearLayout {
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER_HORIZONTAL
        column.addView(avatar, LinearLayout.LayoutParams(dp(44), dp(44)))
        val badge = TextView(this)
        badge.visibility = if (vip == true) View.VISIBLE else View.GONE
        if (vip == true) {
            badge.text = "VIP"
            badge.setTextColor(Color.parseColor("#F8D889"))
            badge.setTypeface(badge.typeface, android.graphics.Typeface.BOLD)
            badge.textSize = 10.0f
            badge.gravity = Gravity.CENTER
            badge.setBackgroundResource(R.drawable.vip_badge_black_gold)
            badge.contentDescription = "VIP\u4f1a\u5458\u6807\u8bc6"
        }
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(18))
        params.topMargin = -dp(8)
        column.addView(badge, params)
        return column
    }

    /**
     * Used for text messages and for gift messages without gift data. The long-press listener uses
     * selector 3.
     */
    fun createTextBubble(message: ChatMessage): TextView {
        val view = TextView(this)
        view.text = message.content
        val mine = message.mine
        view.setTextColor(if (mine) Color.WHITE else Color.parseColor("#403744"))
        view.setBackgroundResource(if (mine) R.drawable.chat_bubble_me else R.drawable.chat_bubble_them)
        view.setPadding(dp(14), dp(10), dp(14), dp(10))
        view.textSize = 14.0f
        view.maxWidth = dp(278)
        view.minHeight = dp(44)
        view.contentDescription = describeMessage(message)
        view.setOnLongClickListener(ChatLongClickListener(this, message, 3))
        return view
    }

    fun dp(value: Int): Int {
        // Truncates toward zero. At density 2.75, dp(8) = 22.
        return (value * resources.displayMetrics.density).toInt()
    }

    fun recordingSeconds(): Int {
        if (recordStartMillis == 0L) return 0
        // Rounds up and returns at least 1 while recording. 1,500 ms gives 2 and 0 ms gives 1.
        return Math.ceil((SystemClock.elapsedRealtime() - recordStartMillis) / 1000.0).toInt().coerceAtLeast(1)
    }

    /**
     * Closing the panel and keyboard first stops either one from covering the hold-to-talk button.
     */
    fun enterVoiceMode() {
        voiceMode = true
        hideAccessoryPanel()
        hideKeyboard()
        binding.messageInput.visibility = View.GONE
        binding.voiceHoldButton.visibility = View.VISIBLE
        binding.voiceButton.contentDescription = "\u5207\u6362\u6587\u5b57\u8f93\u5165"
        binding.voiceButton.setImageResource(R.drawable.ic_ph_chat_pink)
    }

    fun exitVoiceMode(focusInput: Boolean) {
        // A running recording is stopped and discarded, not sent, when leaving voice mode.
        if (voiceRecorder != null) {
            stopRecording(false)
        }
        voiceMode = false
        binding.voiceHoldButton.visibility = View.GONE
        binding.messageInput.visibility = View.VISIBLE
        binding.voiceButton.contentDescription = "\u5207\u6362\u8bed\u97f3\u8f93\u5165"
        binding.voiceButton.setImageResource(R.drawable.ic_ph_microphone_pink)
        if (focusInput) {
            binding.messageInput.requestFocus()
            binding.messageInput.post(ChatActivityRunnable(this, 6))
        }
    }

    /**
     * Clears the recorder fields before stopping, so a second call finds nothing to do.
     * MediaRecorder.stop throws when no valid data was recorded, which counts here as a failed
     * recording.
     */
    fun stopRecording(send: Boolean) {
        mainHandler.removeCallbacks(voiceTimer)
        val recorder = voiceRecorder
        val file = voiceFile
        voiceRecorder = null
        voiceFile = null
        recordStartMillis = 0L
        if (::binding.isInitialized) {
            binding.recordingOverlay.visibility = View.GONE
        }
        if (recorder != null && file != null) {
            val stopped = runCatching { recorder.stop() }.isSuccess
            runCatching { recorder.release() }
            val target = peer
            if (send && stopped && target != null) {
                val targetUserId = target.id
                val draft = MediaFiles.pendingMediaFile(this, targetUserId, "voice")
                val saved: Boolean
                if (draft == null) {
                    saved = false
                } else {
                    // Move the recording into the draft slot; it must be 1 B..1 MiB with a readable duration.
                    val moved = runCatching {
                        check(file.isFile && file.length() in 1L..1_048_576L)
                        draft.delete()
                        check(file.renameTo(draft))
                        check(MediaFiles.probeVideoDuration(draft) != null)
                    }
                    // On any failed check, both the draft and the temporary file are deleted.
                    if (moved.exceptionOrNull() != null) {
                        draft.delete()
                        file.delete()
                    }
                    saved = moved.isSuccess
                }
                if (!saved) {
                    file.delete()
                    Toast.makeText(
                        this,
                        "\u8bed\u97f3\u65e0\u6548\u3001\u8d85\u8fc7 1MB \u6216\u65f6\u957f\u4e0d\u5728 1\u201330 \u79d2",
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
                // The duration is probed again from the moved draft. sendMedia then applies its
                // own 1..60 second rule to it.
                val duration = MediaFiles.pendingMediaFile(this, targetUserId, "voice")?.let {
                    MediaFiles.probeVideoDuration(it)
                }
                if (duration == null) {
                    MediaFiles.deletePendingMedia(this, targetUserId, "voice")
                    Toast.makeText(
                        this,
                        "\u65e0\u6cd5\u6838\u9a8c\u8bed\u97f3\u65f6\u957f\uff0c\u8bf7\u91cd\u65b0\u5f55\u5236",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                sendMedia(duration, "voice")
                return
            }
            // The temporary file is always deleted on this path. The toast appears only when
            // sending was requested and stop failed.
            file.delete()
            if (send && !stopped) {
                Toast.makeText(
                    this,
                    "\u5f55\u97f3\u65f6\u95f4\u592a\u77ed\u6216\u5f55\u5236\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u5f55\u5236",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.setDecorFitsSystemWindows(window, false)
        // The peer id comes from peerIdLazy cast to String. An unknown person finishes the
        // activity before any view is bound.
        val target = PeerRegistry.getPerson(peerIdLazy.value as String)
        peer = target
        if (target == null) {
            finish()
            return
        }
        val peerUserId = target.id
        val view = layoutInflater.inflate(R.layout.activity_chat, null, false)
        // Every lookup updates id first. A missing view leaves the run block with id naming it,
        // and the code then reaches the NullPointerException at the end.
        var id = R.id.backButton
        run {
            val backButton = ViewFinder.findChildViewById(view, id) as ImageView? ?: return@run
            id = R.id.chatAccessoryPanel
            val accessoryPanel = ViewFinder.findChildViewById(view, id) as FrameLayout? ?: return@run
            id = R.id.chatBackground
            if (ViewFinder.findChildViewById(view, id) as ImageView? == null) return@run
            id = R.id.chatComposer
            if (ViewFinder.findChildViewById(view, id) as LinearLayout? == null) return@run
            id = R.id.chatContent
            val content = ViewFinder.findChildViewById(view, id) as LinearLayout? ?: return@run
            id = R.id.chatHeader
            if (ViewFinder.findChildViewById(view, id) as FrameLayout? == null) return@run
            id = R.id.chatIdentityBlock
            val identityBlock = ViewFinder.findChildViewById(view, id) as LinearLayout? ?: return@run
            id = R.id.chatIntimacy
            val intimacy = ViewFinder.findChildViewById(view, id) as TextView? ?: return@run
            id = R.id.chatQuickPhraseBar
            val quickPhraseBar = ViewFinder.findChildViewById(view, id) as LinearLayout? ?: return@run
            id = R.id.chatQuickPhrasesContainer
            val quickPhrasesContainer = ViewFinder.findChildViewById(view, id) as LinearLayout? ?: return@run
            id = R.id.chatQuickPhrasesEdit
            val quickPhrasesEdit = ViewFinder.findChildViewById(view, id) as TextView? ?: return@run
            id = R.id.chatQuickPhrasesScroll
            val quickPhrasesScroll = ViewFinder.findChildViewById(view, id) as HorizontalScrollView? ?: return@run
            val root = view as LinearLayout
            id = R.id.chatSafetyNotice
            if (ViewFinder.findChildViewById(view, id) as TextView? == null) return@run
            id = R.id.chatScroll
            val chatScroll = ViewFinder.findChildViewById(view, id) as ScrollView? ?: return@run
            id = R.id.chatStatus
            val status = ViewFinder.findChildViewById(view, id) as TextView? ?: return@run
            id = R.id.chatTitle
            val title = ViewFinder.findChildViewById(view, id) as TextView? ?: return@run
            id = R.id.chatUnreadBadge
            val unreadBadge = ViewFinder.findChildViewById(view, id) as TextView? ?: return@run
            id = R.id.emojiButton
            val emojiButton = ViewFinder.findChildViewById(view, id) as ImageView? ?: return@run
            id = R.id.giftButton
            val giftButton = ViewFinder.findChildViewById(view, id) as ImageView? ?: return@run
            id = R.id.imageButton
            val imageButton = ViewFinder.findChildViewById(view, id) as ImageView? ?: return@run
            id = R.id.messageInput
            val messageInput = ViewFinder.findChildViewById(view, id) as EditText? ?: return@run
            id = R.id.messagesContainer
            val messagesContainer = ViewFinder.findChildViewById(view, id) as LinearLayout? ?: return@run
            id = R.id.recordingOverlay
            val recordingOverlay = ViewFinder.findChildViewById(view, id) as TextView? ?: return@run
            id = R.id.sendButton
            val sendButton = ViewFinder.findChildViewById(view, id) as ImageView? ?: return@run
            id = R.id.settingsButton
            val settingsButton = ViewFinder.findChildViewById(view, id) as ImageView? ?: return@run
            id = R.id.videoButton
            val videoButton = ViewFinder.findChildViewById(view, id) as ImageView? ?: return@run
            id = R.id.voiceButton
            val voiceButton = ViewFinder.findChildViewById(view, id) as ImageView? ?: return@run
            id = R.id.voiceHoldButton
            val voiceHoldButton = ViewFinder.findChildViewById(view, id) as TextView? ?: return@run
            // root is passed twice, as root and as chatRoot.
            binding = ChatBinding(
                root, backButton, accessoryPanel, content, identityBlock, intimacy, quickPhraseBar,
                quickPhrasesContainer, quickPhrasesEdit, quickPhrasesScroll, root, chatScroll, status, title,
                unreadBadge, emojiButton, giftButton, imageButton, messageInput, messagesContainer,
                recordingOverlay, sendButton, settingsButton, videoButton, voiceButton, voiceHoldButton
            )
            setContentView(root)
            window.statusBarColor = Color.WHITE
            window.navigationBarColor = Color.WHITE
            val controllerWindow = window
            val keyboard = KeyboardController(window.decorView)
            val sdk = Build.VERSION.SDK_INT
            // The insets controller is chosen by SDK level (30+, 26+, older) and sets dark status
            // and navigation icons on the white bars.
            val controller: WindowInsetsControllerImpl = if (sdk >= 30) {
                Api30WindowInsetsController(controllerWindow, keyboard)
            } else if (sdk >= 26) {
                Api26WindowInsetsController(controllerWindow, keyboard)
            } else {
                LegacyWindowInsetsController(controllerWindow, keyboard)
            }
            controller.setLightStatusBars(true)
            controller.setLightNavigationBars(true)
            ChatEventBus.listeners.add(stateCallback)
            (eventDispatcherLazy.value as ChatEventDispatcher).post(SimpleTask(5))
            binding.chatTitle.text = target.name
            binding.chatStatus.text = if (target.online) "\u25cf \u5728\u7ebf" else "\u2022 \u79bb\u7ebf"
            binding.chatUnreadBadge.visibility = View.GONE
            clearNotifications(peerUserId)
            val appContext = applicationContext
            appContext.getSharedPreferences("qinghuan_local_settings_v1", Context.MODE_PRIVATE)
            val settings = LocalSettingsStore(appContext)
            // Blacklist state starts from the local settings snapshot. onResume later decides from
            // notificationsMuted whether to sync it.
            blacklistedByMe = settings.snapshot().blacklistedIds.contains(peerUserId)
            notificationsMuted = settings.snapshot().blacklistSynced
            val current = requireNotNull(peer)
            binding.backButton.setOnClickListener(ChatClickListener(this, 2))
            binding.settingsButton.setOnClickListener(ChatActionClickListener(this, current, 0))
            binding.chatIdentityBlock.setOnClickListener(ChatClickListener(this, 3))
            binding.sendButton.setOnClickListener(ChatClickListener(this, 4))
            binding.messageInput.setOnEditorActionListener(SearchEditorActionListener(this, 1))
            binding.voiceButton.setOnClickListener(ChatClickListener(this, 5))
            binding.imageButton.setOnClickListener(ChatClickListener(this, 6))
            binding.emojiButton.setOnClickListener(ChatClickListener(this, 7))
            binding.giftButton.setOnClickListener(ChatActionClickListener(this, current, 1))
            binding.videoButton.setOnClickListener(ChatActionClickListener(this, current, 2))
            binding.voiceHoldButton.setOnClickListener(StaticClickListener(2))
            binding.voiceHoldButton.setOnTouchListener(TouchHandler(this, 5))
            binding.chatRoot.isFocusable = true
            binding.chatRoot.isFocusableInTouchMode = true
            binding.chatScroll.isClickable = true
            binding.messageInput.onFocusChangeListener = FocusListener(this, 2)
            ViewCompat.setOnApplyWindowInsetsListener(binding.chatRoot, ChatResultHandler(this))
            binding.chatRoot.addOnLayoutChangeListener(ChatLayoutChangeListener(this))
            ViewCompat.requestApplyInsets(binding.chatRoot)
            loadPersonDetail(false)
            loadCurrentUser()
            // Renders first so the empty status shows before any load answers; loadLocalMessages
            // renders again.
            renderMessages(true)
            loadBlacklistStatus()
            loadPeerSettings()
            // Sollatix settings are requested once. onStop clears sollatixLoaded when it cancels the
            // request, so onResume asks again.
            if (!sollatixLoaded) {
                sollatixLoaded = true
                val token = sollatixSlot.begin()
                sollatixSlot.attach(token, apiClient().sollatixSettings(ChatActivityCallback(this, token, 4)))
            }
            loadRelationshipStatus()
            // An unconfirmed text is put back in the input unchanged, which passes sendText's
            // equality check on the pending text.
            val draft = (draftStoreLazy.value as TextMessageSender).pendingTextFor(peerUserId)
            if (draft != null) {
                binding.messageInput.setText(draft)
                binding.messageInput.setSelection(draft.length)
            }
            loadLocalMessages()
            binding.root.post(ChatActivityRunnable(this, 1))
            return
        }
        // Reached only when a required view is missing; the message names the last id looked up.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }

    /**
     * Each worker is shut down once, guarded by its compareAndSet. Setting the repository's
     * cancelled flag makes later history loads attach NONE and merges do nothing. The media worker
     * uses shutdownNow, which also interrupts running tasks.
     */
    override fun onDestroy() {
        ChatEventBus.listeners.remove(stateCallback)
        mainHandler.removeCallbacksAndMessages(null)
        stopRecording(false)
        stopPlayback()
        val cacheWorker = emojiExecutorLazy.value as HistoryCacheWorker
        if (cacheWorker.closed.compareAndSet(false, true)) {
            cacheWorker.executor.shutdown()
        }
        val repository = messageSenderLazy.value as ChatHistoryRepository
        if (repository.cancelled.compareAndSet(false, true)) {
            repository.executor.shutdown()
        }
        val syncWorker = executorLazy.value as HistorySyncWorker
        if (syncWorker.closed.compareAndSet(false, true)) {
            syncWorker.executor.shutdown()
        }
        peerDetailSlot.cancel()
        profileSlot.cancel()
        emojiSlot.cancel()
        relationshipSlot.cancel()
        (connectionLazy.value as ChatMediaWorker).executor.shutdownNow()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Does nothing when onCreate finished without binding.
        if (!::binding.isInitialized) return
        resumed = true
        val target = peer ?: return
        // The latest event for the peer either merges its message or, with no message, reloads
        // history. Its gift animation plays when the event says it has not played yet.
        val event = IncomingChatEvents.latestFor(target.id)
        if (event != null) {
            val remote = event.message
            if (remote != null) {
                mergeRemoteMessage(remote)
            } else {
                loadHistory()
            }
            if (!event.animationPlayed) {
                playGiftAnimation(event.animationUrl, event.animationType)
            }
        }
        mainHandler.removeCallbacks(presencePoller)
        mainHandler.postDelayed(presencePoller, 4000L)
        clearNotifications(target.id)
        // While no blacklist sync is running, the local blacklist state is re-read. A sync then
        // starts after an interrupted one, when the synced flag is false, or when the blacklist
        // generation changed.
        if (!wasFocused) {
            val appContext = applicationContext
            appContext.getSharedPreferences("qinghuan_local_settings_v1", Context.MODE_PRIVATE)
            val settings = LocalSettingsStore(appContext)
            blacklistedByMe = settings.snapshot().blacklistedIds.contains(target.id)
            notificationsMuted = settings.snapshot().blacklistSynced
        }
        if (relationshipRetry && !wasFocused) {
            loadBlacklistStatus()
        } else if (!wasFocused && (!notificationsMuted || historyStamp != BlacklistGeneration.current)) {
            loadBlacklistStatus()
        }
        // Peer settings reload after an interrupted load, or when the generation differs from
        // relationshipStamp.
        if (messagesRetry && !messagesLoading) {
            loadPeerSettings()
        } else if (!messagesLoading && relationshipStamp != PeerSettingsGeneration.current) {
            loadPeerSettings()
        }
        // Only one history action runs per resume, in this priority: an interrupted local read, an
        // interrupted remote load with its saved cursor, then a plain refresh on resumes after the
        // first once history has loaded.
        if (peerRetry && !localLoading) {
            loadLocalMessages()
        } else if (voiceRetry && !historyLoading) {
            loadHistory(pendingVoiceTarget)
        } else if (resumedOnce && historyLoaded && !historyLoading) {
            loadHistory()
        }
        resumedOnce = true
        if (!peerDetailLoading) loadPersonDetail(false)
        if (!profileLoading) loadCurrentUser()
        // A sollatix request is made again only when onStop cleared sollatixLoaded.
        if (!sollatixRetry) {
            if (!sollatixLoaded) {
                sollatixLoaded = true
                val token = sollatixSlot.begin()
                sollatixSlot.attach(token, apiClient().sollatixSettings(ChatActivityCallback(this, token, 4)))
            }
        }
        if (!relationshipLoading) loadRelationshipStatus()
    }

    /**
     * Each slot whose request was actually cancelled resets its loading flag, and most also set a
     * retry flag for onResume. The presence poll stops while the screen is hidden.
     */
    override fun onStop() {
        resumed = false
        mainHandler.removeCallbacks(presencePoller)
        if (peerHistorySlot.cancel()) {
            messagesLoading = false
            messagesRetry = true
        }
        if (messageSendSlot.cancel()) {
            wasFocused = false
            notificationsMuted = false
            relationshipRetry = true
        }
        if (presenceSlot.cancel()) {
            localLoading = false
            peerRetry = true
        }
        if (historySlot.cancel()) {
            historyLoading = false
            voiceRetry = true
        }
        if (peerDetailSlot.cancel()) peerDetailLoading = false
        if (profileSlot.cancel()) profileLoading = false
        if (emojiSlot.cancel()) emojiSyncing = false
        // Clearing sollatixLoaded lets onResume request the sollatix settings again.
        if (sollatixSlot.cancel()) {
            sollatixLoaded = false
            sollatixRetry = false
        }
        if (relationshipSlot.cancel()) relationshipLoading = false
        super.onStop()
    }

    // Names the chat helpers use for the members above.
    var playingUrl: String? by this::playingMessageId
    var player: MediaPlayer? by this::voicePlayer
    var playerPrepared: Boolean by this::playbackPrepared
    val apiClient: QinghuanApiClient
        get() = apiClient()
    val peerId: Lazy<Any?>
        get() = peerIdLazy
    /**
     * Created on first use with this activity.
     */
    val taskRunner = lazy { app.chat.ChatTaskRunner(this) }

    fun updateVoiceView(view: TextView, seconds: Int, playing: Boolean) = bindVoiceLabel(view, seconds, playing)

    fun updateVoiceButton(view: TextView, seconds: Int, playing: Boolean) = bindVoiceLabel(view, seconds, playing)

    fun stopVoice() = stopPlayback()

    fun checkCanSendMedia(peerUserId: String) = canSendMedia(peerUserId)

    fun canSendTo(peerUserId: String) = canSendMedia(peerUserId)

    fun canSendMessage() = canSend()

    fun setSending(sending: Boolean) = setMediaSending(sending)

    // The emoji panel redrawn after a catalog sync (force asks the server again) and the emoji
    // button's state, as the chat action buttons use them.
    fun refreshEmojiPanel(force: Boolean) {
        loadEmojiCatalog(force)
        showEmojiPanel(emojiPanelCategory)
    }

    fun setEmojiButtonActive(active: Boolean) {
        // Only the selected state changes; visibility and enabled state are left as they are.
        binding.emojiButton.isSelected = active
    }

    fun apiClient(): QinghuanApiClient {
        return apiClientLazy.value as QinghuanApiClient
    }

    /**
     * Clearing the category makes a later refreshEmojiPanel draw the built-in emoji tab.
     */
    fun hideAccessoryPanel() {
        binding.chatAccessoryPanel.visibility = View.GONE
        binding.chatAccessoryPanel.removeAllViews()
        emojiPanelCategory = null
    }

    fun hideKeyboard() {
        // The token is read before clearFocus moves focus to chatRoot. The keyboard is hidden for
        // both the previously focused window and the input's window.
        val windowToken = currentFocus?.windowToken
        binding.messageInput.clearFocus()
        binding.chatRoot.requestFocus()
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (manager != null) {
            if (windowToken != null) {
                manager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
            manager.hideSoftInputFromWindow(binding.messageInput.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
        val controllerWindow = window
        val keyboard = KeyboardController(binding.chatRoot)
        val sdk = Build.VERSION.SDK_INT
        val controller: WindowInsetsControllerImpl = if (sdk >= 30) {
            Api30WindowInsetsController(controllerWindow, keyboard)
        } else if (sdk >= 26) {
            Api26WindowInsetsController(controllerWindow, keyboard)
        } else {
            LegacyWindowInsetsController(controllerWindow, keyboard)
        }
        // 8 is the IME insets type.
        controller.hide(8)
    }

    /**
     * Starts without checking localLoading. The read runs on the repository executor with an inner
     * slot, and cancelling presenceSlot reaches that slot through SlotCancelHandle. After
     * onDestroy the handle is NONE and no callback is made, so localLoading stays true.
     */
    fun loadLocalMessages() {
        val target = peer ?: return
        localLoading = true
        peerRetry = false
        renderMessages(true)
        val slot = presenceSlot
        val token = slot.begin()
        val repository = messageSenderLazy.value as ChatHistoryRepository
        val callback = ChatActivityCallback(this, token, 0)
        val handle: ApiRequestHandle
        if (repository.cancelled.get()) {
            handle = ApiRequestHandle.NONE
        } else {
            val account = repository.currentAccount()
            if (account == null) {
                callback.invoke(null)
                handle = ApiRequestHandle.NONE
            } else {
                val taskSlot = ApiRequestSlot()
                val taskToken = taskSlot.begin()
                repository.executor.execute(LocalHistoryTask(taskSlot, taskToken, repository, account, target.id, callback, 1))
                handle = SlotCancelHandle(taskSlot, 1)
            }
        }
        slot.attach(token, handle)
    }

    /**
     * The peer settings load shares no flag with the history loads; it runs through
     * peerHistorySlot with ChatSyncCallback selector 0.
     */
    fun loadPeerSettings() {
        val target = peer
        if (target == null || messagesLoading) return
        messagesLoading = true
        messagesRetry = false
        val slot = peerHistorySlot
        val token = slot.begin()
        slot.attach(
            token,
            (peerSettingsRepositoryLazy.value as PeerSettingsRepository).load(target.id, ChatSyncCallback(this, token, target, 0))
        )
    }

    /**
     * The cursor is null for the newest page. append=true skips the immediate re-render and keeps
     * the current error text.
     */
    fun loadHistory(cursor: String? = null, append: Boolean = false) {
        val slot = historySlot
        val target = peer
        if (target == null || historyLoading) return
        // Keep the list pinned to the bottom when the user was already near it.
        val stickToBottom: Boolean = if (cursor == null) {
            val child = binding.chatScroll.getChildAt(0)
            if (child != null) {
                // Stays pinned when 96 dp or less of content is below the viewport. With 3000 px
                // of content, a 1200 px viewport and scrollY 1750, 50 px remain, so it sticks.
                child.height - binding.chatScroll.height - binding.chatScroll.scrollY <= dp(96)
            } else {
                true
            }
        } else {
            false
        }
        // The pre-load scroll offset goes to the callback together with append, the stick flag and
        // the cursor.
        val scrollY = binding.chatScroll.scrollY
        historyLoading = true
        voiceRetry = false
        pendingVoiceTarget = cursor
        if (!append) {
            loadError = ""
            renderMessages(stickToBottom)
        }
        val token = slot.begin()
        val repository = messageSenderLazy.value as ChatHistoryRepository
        val peerUserId = target.id
        val callback = ChatHistoryCallback(this, token, append, stickToBottom, cursor, target, scrollY)
        val handle: ApiRequestHandle
        if (repository.cancelled.get()) {
            handle = ApiRequestHandle.NONE
        } else {
            val account = repository.currentAccount()
            if (account == null) {
                // With no account, a failure result is reported at once and no task runs.
                callback.invoke(HistoryLoadResult("\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548", null))
                handle = ApiRequestHandle.NONE
            } else {
                val taskSlot = ApiRequestSlot()
                val taskToken = taskSlot.begin()
                repository.executor.execute(
                    RemoteHistoryTask(taskSlot, taskToken, repository, cursor, account, peerUserId, callback)
                )
                handle = SlotCancelHandle(taskSlot, 0)
            }
        }
        slot.attach(token, handle)
    }

    fun loadRelationshipStatus() {
        val target = peer
        if (target == null || relationshipLoading) return
        relationshipLoading = true
        intimacyError = ""
        updateIntimacyLabel()
        val slot = relationshipSlot
        val token = slot.begin()
        // The label shows the loading text until the callback with selector 3 handles the result.
        slot.attach(token, apiClient().relationshipStatus(target.id, ChatActivityCallback(this, token, 3)))
    }

    fun loadEmojiCatalog(force: Boolean) {
        // force fetches again even when a catalog exists, but never while a sync is running.
        if (!emojiSyncing && (force || emojiCatalog == null)) {
            emojiSyncing = true
            emojiSyncError = ""
            val slot = emojiSlot
            val token = slot.begin()
            slot.attach(token, apiClient().emojiPackageCatalog(ChatActivityCallback(this, token, 5)))
        }
    }

    fun describeMessage(message: ChatMessage): String {
        val sender = if (message.mine) "\u6211" else requireNotNull(peer).name
        // Uses the same ordinal mapping as createMessageRow. Image and voice get a fixed word,
        // voice with its duration; the others use the content.
        val body = when (message.type.ordinal) {
            0 -> message.content
            1 -> "\u56fe\u7247"
            2 -> "\u8bed\u97f3 " + formatDuration(message.duration)
            3, 4 -> message.content
            else -> throw NoWhenBranchMatchedException()
        }
        return sender + "\uff1a" + body
    }

    companion object {
        @JvmField
        val EMOJIS: List<String> = listOf(
            "😀", "😃", "😄", "😁", "🥰", "😍", "😘", "😊", "🙂", "🙃", "😉", "😌",
            "😎", "🤗", "🤔", "🤭", "😴", "🥺", "😢", "😭", "😤", "😡", "👍", "👏"
        )

        // The same list under the names the click and touch helpers read.
        @JvmField
        val emojiList: List<String> = EMOJIS

        @JvmField
        val SHARED_ITEMS: List<String> = EMOJIS

        @JvmStatic
        fun formatNumber(value: Double): String {
            // Whole values print without decimals. Otherwise two decimals are trimmed: 3.5 becomes
            // "3.50" and then "3.5".
            if (value % 1.0 == 0.0) {
                return value.toInt().toString()
            }
            return String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')
        }

        @JvmStatic
        fun formatDuration(seconds: Int): String {
            // Negative input counts as 0, and minutes are not capped: 75 gives "01:15" and 3600
            // gives "60:00".
            return String.format("%02d:%02d", seconds.coerceAtLeast(0) / 60, seconds.coerceAtLeast(0) % 60)
        }
    }
}
