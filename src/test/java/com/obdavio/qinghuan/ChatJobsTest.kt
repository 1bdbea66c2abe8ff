/*
 * Drives the app's messaging screens end to end under Robolectric, from a signed-in start against
 * StandInServer. Each test seeds users, messages, notices and settings straight into `store`, acts
 * on real views through the `find`, `tap` and `send` helpers, and then checks both the screen and
 * the server's records. Replies from the server arrive asynchronously, so every step that follows
 * a network action polls with `AppHost.waitFor` instead of reading the result at once. A peer's
 * own app is played by `asUser`, which posts to the server with the peer's token. Activities that
 * the code under test starts are built from their recorded intents through
 * `shadowOf(...).nextStartedActivity` or `AppHost.follow`.
 */
package com.obdavio.qinghuan

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.social.ListMode
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.obdavio.qinghuan.call.CallActivity
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.chat.ChatImageViewerActivity
import com.obdavio.qinghuan.chat.ChatQuickPhraseEditActivity
import com.obdavio.qinghuan.chat.ChatSettingsActivity
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import com.obdavio.qinghuan.gift.GiftAnimationActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.messages.MessageCenterActivity
import com.obdavio.qinghuan.people.UserProfileActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import standin.StandInServer
import java.io.File

/**
 * The Messages tab, the chat (history, text, quick phrases, image,
 * voice, emoji and stickers, copy and revoke, gifts, call, settings, profile), its settings and quick-phrase
 * screens, the gift animation and the message center, from the signed-in start against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    /**
     * JUnit runs this after every test, including failed ones, so the teardown in `AppHost.end` is
     * never skipped.
     */
    @After
    fun endApp() = AppHost.end()

    /**
     * A getter, so `StandInServer.store` is read again on each use rather than captured once when
     * the test object is built.
     */
    private val store get() = StandInServer.store

    /**
     * Uses the screen from `AppHost.home()`, switches to the Messages tab and returns only once
     * both the conversation list and the summary have loaded and neither is still loading.
     */
    private fun messagesTab(): MainActivity {
        val main = AppHost.home()
        main.findViewById<View>(R.id.navMessages).performClick()
        // The tab reloads on showing: it is ready once that reload is in too, so that an older reply
        // arriving late does not overwrite what the test changes next.
        AppHost.waitFor { main.messagesScreen().run { conversationsLoaded && summaryReady && !conversationsLoading && !summaryLoading } }
        return main
    }

    /** Opens the chat from the first conversation row, keeping its controller as the system would. */
    private fun openChat(main: MainActivity): ActivityController<ChatActivity> {
        // Always opens the first row, so callers set up a single conversation or rely on it being
        // at the top.
        main.messagesScreen().binding.conversationList.getChildAt(0).performClick()
        // The click only records an intent. The chat activity is built from that intent and taken
        // through create, start and resume by `setup()`, so it sees the same extras the app
        // passed.
        val ctl = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        // Tests read the message list straight away, so this waits until the first history load
        // has finished.
        AppHost.waitFor { ctl.get().historyLoaded && !ctl.get().historyLoading }
        return ctl
    }

    /** A signed-in user with a peer who sent [texts]; the chat with the peer opened from the Messages tab. */
    private fun chatWithPeer(vararg texts: String): Triple<Long, Long, ActivityController<ChatActivity>> {
        val me = AppHost.signIn()
        val peer = store.addUser("小林", gender = "male")
        // The peer's messages are stored before the tab opens, so they appear in the first load of
        // both the list and the chat history.
        texts.forEach { store.sendMessageAs(peer, me, it) }
        return Triple(me, peer, openChat(messagesTab()))
    }

    /**
     * Collects the non-blank text of every visible `TextView` in depth-first view-tree order. A
     * hidden group hides its whole subtree. For a conversation row this gives, for example, name,
     * last message, time label and unread count.
     */
    private fun texts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /**
     * Returns the first visible view, depth-first, whose text (or content description when
     * `byDescription` is set) equals `text` exactly, or null. Invisible subtrees are never
     * searched.
     */
    private fun find(root: View, text: String, byDescription: Boolean = false): View? {
        if (root.visibility != View.VISIBLE) return null
        if (byDescription && root.contentDescription?.toString() == text) return root
        if (!byDescription && root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text, byDescription)?.let { return it }
        return null
    }

    /**
     * The `!!` makes a missing label fail the test at this call, with a NullPointerException,
     * rather than later.
     */
    private fun tap(activity: android.app.Activity, text: String) = find(AppHost.frontView(activity), text)!!.performClick()

    private fun send(chat: ChatActivity, text: String) {
        chat.findViewById<EditText>(R.id.messageInput).setText(text)
        chat.findViewById<View>(R.id.sendButton).performClick()
        // Waits both for the send to finish and for the trimmed text to show in the history, so
        // the next step never sees a half-sent message.
        AppHost.waitFor { !chat.sendInProgress && texts(chat.binding.messagesContainer).contains(text.trim()) }
    }

    /** A call to the stand-in server as another user (the peer's own app). */
    private fun asUser(userId: Long, endpoint: String, body: String): String {
        // Plays the peer's own client: a POST to `api/<endpoint>` carrying the JSON body and that
        // user's token in the `token` header. It returns the raw response text for substring
        // checks.
        val c = java.net.URL(AppHost.baseUrl + "api/" + endpoint).openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("token", store.tokenFor(userId))
        // `use` closes the request stream after the body is written.
        c.outputStream.use { it.write(body.toByteArray()) }
        // `HttpURLConnection.getInputStream` throws on an error status, so a rejected call fails
        // the test here.
        return c.inputStream.bufferedReader().readText()
    }

    /** A recording as the microphone leaves it: an M4A whose movie header gives its length. */
    private fun m4a(millis: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        val d = java.io.DataOutputStream(out)
        d.writeInt(16); d.writeBytes("ftypM4A "); d.writeInt(0)
        d.writeInt(8 + 108); d.writeBytes("moov")
        // `mvhd`, version and flags 0, creation and modification times 0, timescale 1000 and then
        // the duration. With a 1000-per-second timescale the duration is in milliseconds, so
        // `m4a(3200)` describes 3.2 seconds.
        d.writeInt(108); d.writeBytes("mvhd"); d.writeInt(0); d.writeInt(0); d.writeInt(0); d.writeInt(1000); d.writeInt(millis)
        // Pads the `mvhd` box out to its declared 108 bytes: 8 bytes of header plus five 4-byte
        // fields take 28 bytes.
        d.write(ByteArray(108 - 28))
        d.writeInt(8 + 2000); d.writeBytes("mdat"); d.write(ByteArray(2000))
        return out.toByteArray()
    }

    @Test
    fun twoMessagesEachWayShowInBothHistoriesAndListsWithTheirUnreadCounts() {
        val me = AppHost.signIn()
        val peer = store.addUser("小林", gender = "male")
        store.sendMessageAs(peer, me, "你好")
        store.sendMessageAs(peer, me, "在吗")
        val main = messagesTab()
        val row = main.messagesScreen().binding.conversationList.getChildAt(0)
        // Row texts in order: name, last message, time label and an unread count of 2 for the two
        // messages.
        assertEquals(listOf("小林", "在吗", "刚刚", "2"), texts(row))
        assertEquals("2", main.findViewById<TextView>(R.id.navMessagesUnreadBadge).text.toString())

        val chat = openChat(main).get()
        // `drop(1)` skips the first visible text in the message container, which these tests never
        // check.
        assertEquals(listOf("你好", "在吗"), texts(chat.binding.messagesContainer).drop(1))
        assertTrue(AppHost.waitFor { chat.binding.chatIntimacy.text.startsWith("亲密度 ") })
        // Opening the chat clears the peer's unread count on the server as well.
        assertTrue(AppHost.waitFor { store.unreadFrom(me, peer) == 0 })

        send(chat, "我在")
        tap(chat, "很高兴认识你") // a quick phrase goes out at once
        assertTrue(AppHost.waitFor { store.messagesBetween(me, peer).size == 4 && !chat.sendInProgress })
        assertEquals(listOf("你好", "在吗", "我在", "很高兴认识你"), store.messagesBetween(me, peer).map { it.content })
        // Five texts are the leading one plus the four messages; waiting for them keeps the next
        // assertion from racing the redraw.
        AppHost.waitFor { texts(chat.binding.messagesContainer).size == 5 }
        assertEquals(listOf("你好", "在吗", "我在", "很高兴认识你"), texts(chat.binding.messagesContainer).drop(1))
        assertEquals("", chat.binding.messageInput.text.toString())
        // The peer's history and list: my two messages, both unread.
        val history = asUser(peer, "chat_history", "{\"peer_user_id\":\"$me\"}")
        assertTrue(listOf("你好", "在吗", "我在", "很高兴认识你").all { history.contains("\"content\":\"$it\"") })
        // The peer sees only my two new messages as unread, since their own two are not counted.
        assertTrue(asUser(peer, "conversations", "{}").contains("\"unread_count\":2"))

        main.messagesScreen().reload()
        // After a reload the row shows the latest message and time with no unread count, because
        // my own sends are not unread to me.
        assertTrue(AppHost.waitFor { texts(main.messagesScreen().binding.conversationList) == listOf("小林", "很高兴认识你", "刚刚") })
    }

    @Test
    fun aBlankTextIsNotSentNorATextToAPeerWhoBlockedMe() {
        val (me, peer, ctl) = chatWithPeer("你好")
        val chat = ctl.get()
        chat.binding.messageInput.setText("   ")
        chat.findViewById<View>(R.id.sendButton).performClick()
        // Three spaces count as blank: the input shows an error and nothing goes out.
        assertEquals("请输入消息", chat.binding.messageInput.error)

        store.block(peer, me)
        // Takes the chat through leaving and returning, so it reloads and learns of the block.
        ctl.pause().stop().restart().start().resume()
        assertTrue(AppHost.waitFor { chat.binding.chatIntimacy.text == "已经加入黑名单" })
        chat.binding.messageInput.setText("还在吗")
        chat.findViewById<View>(R.id.sendButton).performClick()
        assertEquals("已被对方添加至黑名单", ShadowToast.getTextOfLatestToast())
        // Gives any late request half a second to reach the server before checking that nothing
        // was stored.
        AppHost.idle(500)
        assertEquals(listOf("你好"), store.messagesBetween(me, peer).map { it.content })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedImageIsUploadedSentAndOpens() {
        val (me, peer, ctl) = chatWithPeer("发张照片")
        val chat = ctl.get()
        shadowOf(AppHost.context as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        chat.findViewById<View>(R.id.imageButton).performClick()
        assertEquals("com.luck.picture.lib.basic.PictureSelectorSupporterActivity", shadowOf(chat).nextStartedActivity.component!!.className)
        // The picker hands back the photo the user picked.
        val photo = File(AppHost.context.cacheDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Calls the picker's result listener directly with the file, in place of a user picking it
        // in the picker screen.
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(LocalMedia.generateLocalMedia(AppHost.context, photo.absolutePath)))

        // Up to 15 seconds for the upload and send. The helper waits for the media send to finish
        // as well, so the last stored message is the image.
        assertTrue(AppHost.waitFor(15_000) { store.messagesBetween(me, peer).any { it.type == standin.IMAGE } && !chat.mediaSendInProgress })
        val sent = store.messagesBetween(me, peer).last()
        // The picked file is PNG, yet the stored message is expected as `image/jpeg`.
        assertEquals("image/jpeg", sent.mimeType)
        assertTrue(AppHost.waitFor { find(chat.binding.messagesContainer, "我：图片", byDescription = true) != null })
        find(chat.binding.messagesContainer, "我：图片", byDescription = true)!!.performClick()
        val viewer = shadowOf(chat).nextStartedActivity
        assertEquals(ChatImageViewerActivity::class.java.name, viewer.component!!.className)
        // The viewer's URL only has to end with the stored media path, so it may carry a base
        // address in front.
        assertTrue(viewer.getStringExtra("image_url")!!.endsWith(sent.mediaUrl))
    }

    @Test
    fun aVoiceIsRecordedSentAndPlayed() {
        val (me, peer, ctl) = chatWithPeer("说句话")
        val chat = ctl.get()
        chat.findViewById<View>(R.id.voiceButton).performClick()
        AppHost.allow(chat)
        val hold = chat.findViewById<View>(R.id.voiceHoldButton)
        assertEquals(View.VISIBLE, hold.visibility)
        val down = SystemClock.uptimeMillis()
        // Starts the hold gesture. The overlay must show while the finger is down.
        hold.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertEquals(View.VISIBLE, chat.binding.recordingOverlay.visibility)
        // The microphone fills the recording; the device reads its length from it.
        chat.voiceFile!!.writeBytes(m4a(3200))
        val draft = File(AppHost.context.filesDir, "chat_media/$me/$peer/pending_voice.m4a")
        // Robolectric's retriever does not parse files, so the 3200 ms duration is registered for
        // the pending draft path, which is built from both user ids.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(draft.absolutePath), MediaMetadataRetriever.METADATA_KEY_DURATION, "3200")
        // Keeps the same down time so the release ends the same gesture and triggers the send.
        hold.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0))

        assertTrue(AppHost.waitFor(15_000) { texts(chat.binding.messagesContainer).contains("语音 00:03") })
        val sent = store.messagesBetween(me, peer).last()
        // The 3200 ms recording is stored as 3 seconds and shown as `00:03`.
        assertEquals(standin.SOUND to 3, sent.type to sent.durationSeconds)
        // Robolectric's player needs media info to play: a 3200 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3200, 0) }
        find(chat.binding.messagesContainer, "语音 00:03")!!.performClick()
        assertTrue(AppHost.waitFor { chat.voicePlayer?.isPlaying == true })
        assertEquals("语音播放中，点击暂停", find(chat.binding.messagesContainer, "语音 00:03")!!.contentDescription)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anEmojiGoesIntoTheInputAndAStickerIsSent() {
        val (me, peer, ctl) = chatWithPeer("来个表情")
        val chat = ctl.get()
        chat.findViewById<View>(R.id.emojiButton).performClick()
        assertTrue(AppHost.waitFor { texts(chat.binding.chatAccessoryPanel).contains("默认") })
        tap(chat, "😀")
        // An emoji only goes into the input; it is not sent by itself.
        assertEquals("😀", chat.binding.messageInput.text.toString())
        tap(chat, "默认")
        (find(chat.binding.chatAccessoryPanel, "比心")!!.parent as View).performClick()
        // Tapping the sticker sends it at once as an image message.
        assertTrue(AppHost.waitFor(15_000) { store.messagesBetween(me, peer).any { it.type == standin.IMAGE } && !chat.mediaSendInProgress })
        assertTrue(AppHost.waitFor { find(chat.binding.messagesContainer, "我：图片", byDescription = true) != null })
    }

    @Test
    fun aTextIsCopiedAndRevokedForBoth() {
        val (me, peer, ctl) = chatWithPeer("你好")
        val chat = ctl.get()
        send(chat, "发错了")
        // A long press opens the message's menu; the menu is opened again below for the revoke.
        find(chat.binding.messagesContainer, "发错了")!!.performLongClick()
        tap(chat, "复制")
        val clipboard = AppHost.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("发错了", clipboard.primaryClip!!.getItemAt(0).text.toString())

        find(chat.binding.messagesContainer, "发错了")!!.performLongClick()
        // Revoking takes two taps: the menu entry and then the confirmation.
        tap(chat, "撤回消息")
        tap(chat, "撤回")
        assertTrue(AppHost.waitFor { store.messagesBetween(me, peer).last().status == "revoked" })
        assertTrue(AppHost.waitFor { texts(chat.binding.messagesContainer).contains("你撤回了一条消息") && !chat.historyLoading })
        // The peer's history carries the other side's revoke notice in place of the text.
        assertTrue(asUser(peer, "chat_history", "{\"peer_user_id\":\"$me\"}").contains("对方撤回了一条消息"))
        send(chat, "重新说") // the next message reloads the history from the chat cache
        // Local messages take ids of the form `server-<id>`, so this waits until the newest shown
        // message is the server's latest one.
        assertTrue(AppHost.waitFor { chat.messages.lastOrNull()?.id == "server-${store.messagesBetween(me, peer).last().id}" })
        assertEquals(listOf("你好", "你撤回了一条消息", "重新说"), texts(chat.binding.messagesContainer).drop(1))

        // The peer takes back theirs; my chat shows it once I return to it.
        store.revokeAs(peer, store.messagesBetween(me, peer).first().id.toString())
        ctl.pause().stop().restart().start().resume()
        assertTrue(AppHost.waitFor { texts(chat.binding.messagesContainer).drop(1) == listOf("对方撤回了一条消息", "你撤回了一条消息", "重新说") })
    }

    @Test
    fun aReceivedGiftShowsAndItsAnimationPlays() {
        val (me, peer, ctl) = chatWithPeer("你好")
        val chat = ctl.get()
        // Gives the peer enough coins for the gift call to succeed; `"code":1` is the success
        // reply the test expects.
        store.setCoins(peer, 1000.0)
        assertTrue(asUser(peer, "send_gift", "{\"gift_id\":\"6\",\"recipient_id\":\"$me\",\"quantity\":1,\"request_id\":\"g-1\"}").contains("\"code\":1"))
        ctl.pause().stop().restart().start().resume()
        assertTrue(AppHost.waitFor { texts(chat.binding.messagesContainer).containsAll(listOf("跑车", "礼物 ×1")) })
        // The gift animation screen is started by the chat itself once the gift row appears.
        assertTrue(AppHost.waitFor { shadowOf(chat).peekNextStartedActivity() != null })
        val animation = AppHost.follow(chat) as GiftAnimationActivity
        assertEquals("mp4", animation.intent.getStringExtra("animation_type"))
        // The animation is of type `mp4`, so a video view has to be set up.
        assertTrue(AppHost.waitFor { animation.videoView != null })
    }

    @Test
    fun theChatStartsACallOpensThePeersProfileAndSettingsWhereARemarkIsSaved() {
        val (me, peer, ctl) = chatWithPeer("你好")
        val chat = ctl.get()
        chat.findViewById<View>(R.id.videoButton).performClick()
        val call = shadowOf(chat).nextStartedActivity
        // The video button opens the call screen with the peer's id and mode `VIDEO`.
        assertEquals(CallActivity::class.java.name to "$peer", call.component!!.className to call.getStringExtra("person_id"))
        assertEquals("VIDEO", call.getStringExtra("mode"))
        // The peer's avatar is found by its content description and opens their profile.
        find(chat.binding.messagesContainer, "小林的头像", byDescription = true)!!.performClick()
        val profile = shadowOf(chat).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name to "$peer", profile.component!!.className to profile.getStringExtra("person_id"))

        // Opens settings and waits until they have loaded and nothing is pending, so the fields
        // are filled before use.
        fun openSettings() = chat.findViewById<View>(R.id.settingsButton).performClick().let { AppHost.follow(chat) as ChatSettingsActivity }
            .also { settings -> assertTrue(AppHost.waitFor { AppHost.visibleText(settings).contains("加入黑名单") && !settings.settingsPending }) }
        // The remark field is the second child of the row that holds the label.
        fun remark(settings: ChatSettingsActivity) = (find(settings.window.decorView, "备注名")!!.parent as ViewGroup).getChildAt(1) as EditText
        val first = openSettings()
        remark(first).setText("林同学")
        tap(first, "保存备注")
        // Conversation settings are keyed by the pair (me, peer).
        assertTrue(AppHost.waitFor { store.convSettings[me to peer]?.remarkName == "林同学" })
        // The first settings screen is closed before the second is opened, so `AppHost.follow`
        // picks up the new one.
        first.finish()
        // Opened again, the settings show the saved remark.
        val settings = openSettings()
        assertEquals("林同学", remark(settings).text.toString())
        (find(settings.window.decorView, "加入黑名单")!!.parent as View).performClick()
        // The block is stored as `isBlockedBy(me, peer)` for this direction of the relation.
        assertTrue(AppHost.waitFor { store.isBlockedBy(me, peer) })
        (find(settings.window.decorView, "清空本机聊天记录")!!.parent as View).performClick()
        tap(settings, "确认清空")
        assertTrue(AppHost.waitFor { settings.statusText == "本机聊天记录已清空" })
    }

    @Test
    fun quickPhrasesAreEditedAndTheChatOffersTheNewOnes() {
        val me = AppHost.signIn()
        store.sendMessageAs(store.addUser("小林", gender = "male"), me, "你好")
        val main = messagesTab()
        val chat = openChat(main).get()
        tap(chat, "编辑")
        val edit = AppHost.follow(chat) as ChatQuickPhraseEditActivity
        (find(edit.window.decorView, "你好呀") as EditText).setText("周末有空吗")
        tap(edit, "提交")
        // Submitting closes the edit screen, with a toast saying the phrases went for review.
        assertTrue(AppHost.waitFor { edit.isFinishing })
        assertEquals("聊天常用语已提交后台审核", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("周末有空吗", "在吗？", "很高兴认识你"), store.getUser(me)!!.quickPhrases)
        val again = openChat(main).get()
        assertTrue(AppHost.waitFor { texts(again.binding.quickPhraseContainer) == listOf("周末有空吗", "在吗？", "很高兴认识你") })
    }

    @Test
    fun theHistoryComesBackFromTheCacheAfterARestart() {
        val (me, peer, ctl) = chatWithPeer("你好", "在吗")
        send(ctl.get(), "我在")
        ctl.pause().stop().destroy()
        // The app ends; the server drops the older messages, keeping the conversation's last one.
        ChatCacheDatabase.INSTANCES.clear()
        // Removes every message except the last, holding the store's monitor while doing so.
        store.messagesBetween(me, peer).dropLast(1).forEach { synchronized(store) { store.messages.remove(it.id) } }

        val chat = openChat(messagesTab()).get()
        // The server now has only the last message, so the first two can only have come from the
        // cache.
        assertEquals(listOf("你好", "在吗", "我在"), texts(chat.binding.messagesContainer).drop(1))
    }

    /** A signed-in user with a message from a peer and an official notice, on the Messages tab: me, peer, screen. */
    private fun messagesTabWithAChatAndANotice(): Triple<Long, Long, MainActivity> {
        // Puts one unread chat message and one unread notice in place, so the badge starts at 2.
        val me = AppHost.signIn()
        val peer = store.addUser("小林", gender = "male")
        store.sendMessageAs(peer, me, "你好")
        store.addNotice(me, "notice", "平台公告：国庆活动")
        return Triple(me, peer, messagesTab())
    }

    @Test
    fun theMessagesTabPinsAConversationReadsAllAndOpensItsEntries() {
        val (me, peer, main) = messagesTabWithAChatAndANotice()
        val tab = main.messagesScreen()
        tab.binding.conversationList.getChildAt(0).performLongClick()
        tap(main, "置顶")
        // A pinned row shows the name followed by two spaces and the pin label.
        assertTrue(AppHost.waitFor { store.convSettings[me to peer]?.pinned == true && texts(tab.binding.conversationList).contains("小林  置顶") })

        tap(main, "通话记录")
        assertEquals("com.obdavio.qinghuan.call.CallHistoryActivity", shadowOf(main).nextStartedActivity.component!!.className)
        tap(main, "好友通知")
        // Each entry opens its own screen; this one passes category `FRIENDS` and the visitors
        // entry passes the `ListMode.VISITORS` ordinal.
        assertEquals("FRIENDS", shadowOf(main).nextStartedActivity.getStringExtra("category"))
        tap(main, "访客")
        assertEquals(ListMode.VISITORS.ordinal, shadowOf(main).nextStartedActivity.getIntExtra("mode", -1))

        assertEquals("2", main.findViewById<TextView>(R.id.navMessagesUnreadBadge).text.toString())
        // Reading everything waits for the list and the notices to be in sync (the pin reloaded them).
        assertTrue(AppHost.waitFor { tab.run { !summaryLoading && !conversationsLoading && summaryReady && conversationsLoaded } })
        tap(main, "全部已读")
        assertTrue(AppHost.waitFor { store.unreadNotices(me) == 0 && store.unreadFrom(me, peer) == 0 })
        // The row keeps its name, pin and last message, and its unread count is gone.
        assertTrue("${texts(tab.binding.conversationList)}", AppHost.waitFor {
            // The check for an all-digit text catches any unread count left on the row.
            texts(tab.binding.conversationList).let { it.take(2) == listOf("小林  置顶", "你好") && it.none { t -> t.all(Char::isDigit) } }
        })
        assertTrue(texts(tab.binding.alertsCard).contains("服务消息"))

        // A deleted conversation comes back with the next message sent to the person.
        tap(main, "管理")
        tab.binding.conversationList.getChildAt(0).performClick()
        tap(main, "确认删除")
        assertEquals(listOf("暂无会话"), texts(tab.binding.conversationList))
        store.sendMessageAs(me, peer, "还在吗")
        tab.reload()
        assertTrue(AppHost.waitFor { texts(tab.binding.conversationList).take(2) == listOf("小林  置顶", "还在吗") })
    }

    @Test
    fun aReloadAskedWhileTheLastOneIsOnItsWayEndsWithTheServersState() {
        val (me, peer, main) = messagesTabWithAChatAndANotice()
        val tab = main.messagesScreen()
        val badge = main.findViewById<TextView>(R.id.navMessagesUnreadBadge)
        assertEquals("2", badge.text.toString())
        fun backToMessages() {
            main.findViewById<View>(R.id.navHome).performClick()
            main.findViewById<View>(R.id.navMessages).performClick()
        }
        // Every server answer is held back 500 ms. The `finally` block below restores 0 even when
        // an assertion fails.
        StandInServer.answerDelayMs = 500
        try {
            backToMessages()
            // A 250 ms pause, so the first reload's answers are still on their way when the state
            // changes.
            AppHost.waitFor(250) { false }
            // While that reload's answers are on their way: the chat is read on another device, the
            // user pins it here and comes back to the tab.
            store.readAllAs(me, peer)
            tab.binding.conversationList.getChildAt(0).performLongClick()
            tap(main, "置顶")
            backToMessages()
            // Only the notice is unread now, so the badge must read 1 and not keep the 2 from the
            // earlier answer.
            assertTrue(AppHost.waitFor { tab.run { !summaryLoading && !conversationsLoading } && badge.text.toString() == "1" })
            assertEquals("小林  置顶", texts(tab.binding.conversationList).first())
        } finally {
            StandInServer.answerDelayMs = 0
        }
    }

    @Test
    fun theMessageCenterListsNoticesByTabAndClearsACategory() {
        val me = AppHost.signIn()
        store.addNotice(me, "review", "你的头像审核通过")
        store.addNotice(me, "notice", "平台公告：国庆活动")
        val main = messagesTab()
        main.messagesScreen().binding.alertsCard.getChildAt(0).performClick()
        (find(main.messagesScreen().binding.alertsCard, "审核结果 (1)")!!.parent as View).performClick()
        val center = AppHost.follow(main) as MessageCenterActivity
        assertTrue(AppHost.waitFor { AppHost.visibleText(center).contains("你的头像审核通过") })
        tap(center, "官方通知")
        assertTrue(AppHost.waitFor { AppHost.visibleText(center).contains("平台公告：国庆活动") })
        assertFalse(AppHost.visibleText(center).contains("你的头像审核通过"))

        // Clearing acts only on the current tab, so the review notice stays in the store.
        center.binding.clearButton.performClick()
        tap(center, "确认清空")
        assertTrue(AppHost.waitFor { AppHost.visibleText(center).contains("暂无官方通知") })
        assertTrue(store.notices.none { it.userId == me && it.kind == "notice" })
        assertEquals(listOf("review"), store.notices.filter { it.userId == me }.map { it.kind })
        // An empty category offers nothing to clear.
        ShadowDialog.reset()
        center.binding.clearButton.performClick()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
