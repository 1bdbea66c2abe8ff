/*
 * Routes clicks from many screens through one listener, where the integer kind picks a branch and
 * the two captured values are cast to whatever that branch expects. Each branch then dismisses a
 * dialog, opens a screen, changes public state on the owning activity or screen, or starts a store
 * or network call. After changing state, a branch usually calls that screen's render method so the
 * view catches up. Callers must pair each kind with values of the matching types, or the cast
 * throws ClassCastException when the view is clicked. Any kind outside 0 to 28 falls into the last
 * branch, which expects a ChatSettingsActivity and a HomePerson.
 */
package app.feed

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import sollatix.DiscoveryPreferences
import sollatix.PersonCache
import sollatix.PhotoAdapter
import sollatix.ProfilePhotoPage
import app.auth.AgreementType
import app.auth.LegalLinks
import app.callback3.ConsentDialog
import app.chat.ChatStealthCallback
import app.chat.ChatStickerCallback
import app.endpoint.EndpointState
import app.format.AmountFormatter
import lf.ActivityUtils
import androidx.core.app.NotificationManagerCompat
import app.settings.BeautyTab
import app.tasks.MultiCaseFunction
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import app.util.CommonUtils
import app.util3.ChatNavigator
import callbacks.AnimationJob
import callbacks.ApiResultHandler
import com.obdavio.qinghuan.assets.MembershipActivity
import com.obdavio.qinghuan.assets.RechargeWarningActivity
import com.obdavio.qinghuan.assets.RevenueActivity
import com.obdavio.qinghuan.assets.WalletActivity
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.chat.ChatImageViewerActivity
import com.obdavio.qinghuan.chat.ChatQuickPhraseEditActivity
import com.obdavio.qinghuan.chat.ChatSettingsActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.messages.MessageCenterActivity
import com.obdavio.qinghuan.network.RechargePlan
import com.obdavio.qinghuan.network.RemoteBlacklistEntry
import com.obdavio.qinghuan.network.RemoteCenterMessage
import com.obdavio.qinghuan.network.RemoteEmojiSticker
import com.obdavio.qinghuan.network.RemoteMembershipPlan
import com.obdavio.qinghuan.network.RemoteSafetyRecord
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy
import com.obdavio.qinghuan.network.WithdrawalOption
import com.obdavio.qinghuan.people.SearchActivity
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.safety.SafetyCenterActivity
import com.obdavio.qinghuan.safety.SafetyRecordDetailActivity
import com.obdavio.qinghuan.sdk.beauty.QinghuanBeautyManager
import com.obdavio.qinghuan.settings.BeautySettingsActivity
import com.obdavio.qinghuan.settings.SafetySettingsActivity
import com.obdavio.qinghuan.settings.SocialPreferencesActivity
import com.obdavio.qinghuan.social.RelationshipActivity
import device.id.DeviceIdProvider
import messages.inbox.MessageCategory

/** Shared click listener: [kind] selects the action, [first] and [second] carry its targets. */
class ClickDispatcher(val first: Any?, val second: Any?, val kind: Int) : View.OnClickListener {
    /**
     * The casts in every branch are unchecked until they run, so a mismatch between kind and the
     * two values only shows up as a crash on the first click.
     */
    override fun onClick(v: View) {
        when (kind) {
            // The dialog is dismissed before the fraud agreement page opens, with MainActivity as
            // the host for that page.
            0 -> {
                (first as Dialog).dismiss()
                LegalLinks.openLegalPage(second as MainActivity, AgreementType.FRAUD, null)
            }
            1 -> {
                val home = first as HomeController
                val person = second as HomePerson
                // Opens the tapped person's profile through the home controller's activity, keyed
                // only by personId.
                CommonUtils.openUserProfile(home.activity, person.personId)
            }
            2 -> {
                val messagesScreen = first as MessagesScreen
                val conversation = second as Conversation
                val person = conversation.person
                val activity = messagesScreen.activity

                // Outside manage mode a tap clears any unread state and then opens the chat. In
                // manage mode the same tap asks to delete the conversation instead.
                if (!messagesScreen.manageMode) {
                    // Matches the tapped person against the screen's current list by id, so an
                    // older Conversation object still finds the latest entry. If no entry is
                    // found, or it has nothing unread, only the refresh and the navigation below
                    // run.
                    val remote = messagesScreen.conversations.firstOrNull { it.person.id == person.personId }
                    if (remote != null && messagesScreen.unreadCount(remote) > 0) {
                        // Local bookkeeping comes first: drop the unread mark, record
                        // lastMessageId as the read position and save it, then replace the list
                        // with a copy whose matching entry has unreadCount 0. The screen is
                        // re-rendered and the badge updated before any remote call.
                        messagesScreen.unreadMarks.remove(remote.person.id)
                        messagesScreen.readPositions[remote.person.id] = remote.lastMessageId
                        messagesScreen.readStore.saveReadPosition(remote.person.id, remote.lastMessageId)
                        messagesScreen.conversations = messagesScreen.conversations.map {
                            if (it.person.id == remote.person.id) it.copy(unreadCount = 0) else it
                        }
                        messagesScreen.renderConversations()
                        messagesScreen.updateUnreadBadge()
                        // The conversation store is told about the read with
                        // MessagesScreenCallback kind 4, separately from the messageApi call
                        // below.
                        messagesScreen.conversationStore.markRead(
                            remote.person.id,
                            remote.lastMessageId,
                            MessagesScreenCallback(messagesScreen, 4)
                        )
                        // Chat notifications are posted under an id derived from the person id.
                        NotificationManagerCompat.from(activity).cancel(null, (remote.person.id.hashCode() and 0x3ff) + 4200)
                        // The same person id and lastMessageId are also sent through messageApi,
                        // so the read is recorded both in the store and remotely.
                        messagesScreen.messageApi.markRead(remote.person.id, remote.lastMessageId, MultiCaseFunction(10))
                    }
                    // Runs whether or not anything was unread, just before the chat opens.
                    messagesScreen.refreshUnreadState()
                    ChatNavigator.openChat(activity, person.personId)
                } else {
                    // The confirm button is wired to ConversationActionListener kind 0 with this
                    // screen and conversation. Cancel has no listener, so it only closes the
                    // dialog.
                    StyledDialog(
                        activity,
                        DialogSpec(
                            "删除与${person.displayName}的会话？",
                            "本机保存的文本、图片和语音都会删除。以后从对方主页重新发起聊天并发送消息，会重新出现在最近聊天中。",
                            null,
                            null,
                            -1,
                            null,
                            "确认删除",
                            ConversationActionListener(messagesScreen, conversation, 0),
                            "取消",
                            null,
                            true,
                            true,
                            null
                        )
                    ).show()
                }
            }
            3 -> {
                val alert = first as MessageAlert
                val messagesScreen = second as MessagesScreen
                val activity = messagesScreen.activity

                // An alert id of "review" opens the SYSTEM category on "review", and "official"
                // opens SYSTEM on "notice". Any other id, including an unknown one, opens LIKES on
                // "review".
                when (alert.id) {
                    "review" -> DeviceIdProvider.startMessageCenter(activity, MessageCategory.SYSTEM, "review")
                    "official" -> DeviceIdProvider.startMessageCenter(activity, MessageCategory.SYSTEM, "notice")
                    else -> DeviceIdProvider.startMessageCenter(activity, MessageCategory.LIKES, "review")
                }
            }
            4 -> {
                val activity = first as MessageCenterActivity
                val message = second as RemoteCenterMessage
                // While sending is true, taps on center messages do nothing, not even show the
                // dialog. A blank content falls back to a fixed notice text under the time label.
                if (!activity.sending) {
                    val content = message.content.ifBlank { "系统通知" }
                    StyledDialog(
                        activity,
                        DialogSpec(
                            activity.titleOf(message),
                            "${message.timeLabel}\n\n$content",
                            null,
                            null,
                            -1,
                            null,
                            "我知道了",
                            null,
                            null,
                            null,
                            true,
                            true,
                            null
                        )
                    ).show()
                    // Only unread messages trigger a read request. sending is set and the header
                    // redrawn before the call, so later taps are ignored while the flag stays
                    // true.
                    if (!message.read && !activity.sending) {
                        activity.sending = true
                        activity.updateHeader()
                        activity.apiClient.readCenterMessage(
                            message.id,
                            ApiResultHandler(activity, message, 6)
                        )
                    }
                }
            }
            5 -> {
                val activity = first as MessageCenterActivity
                val person = second as HomePerson
                ChatNavigator.openChat(activity, person.personId)
            }
            6 -> {
                val tab = first as String
                val activity = second as MessageCenterActivity
                // A tab switch happens only for a different tab and only when neither syncing nor
                // sending. Both lists and both counts are reset before reloading. Safety records
                // are reloaded only for the "notice" tab; on other tabs they stay empty.
                if (tab != activity.currentTab && !activity.syncing && !activity.sending) {
                    activity.currentTab = tab
                    activity.messages.clear()
                    activity.safetyRecords.clear()
                    activity.totalCount = 0
                    activity.pendingCount = 0
                    activity.loadMessages(true)
                    if (tab == "notice") activity.loadSafetyRecords(true)
                }
            }
            7 -> {
                val adapter = first as PhotoAdapter
                val photo = second as ProfilePhotoPage
                (adapter.onPageClick as ((ProfilePhotoPage) -> Unit))(photo)
            }
            8 -> {
                val value = first as String
                val search = second as SearchActivity
                // A value of "ID 1234" becomes "1234", while a value without the prefix is used
                // unchanged. The cursor is then put at the end of the inserted text.
                val id = value.removePrefix("ID ")
                (search.binding.searchInput as EditText).setText(id)
                (search.binding.searchInput as EditText).setSelection(id.length)
            }
            9 -> {
                val search = first as SearchActivity
                val person = second as HomePerson
                (search.historyStore as DiscoveryPreferences).addRecentQuery((search.binding.searchInput as EditText).text.toString())
                search.renderRecentChips()
                search.startActivity(Intent(search, UserProfileActivity::class.java).putExtra("person_id", person.personId))
            }
            10 -> {
                val center = first as SafetyCenterActivity
                val record = second as RemoteSafetyRecord
                // Opening the detail is handed entirely to AmountFormatter with the center as
                // host.
                AmountFormatter.openSafetyRecordDetail(center, record)
            }
            11 -> {
                val center = first as SafetyCenterActivity
                val uri = second as Uri
                // remove returns false for a uri that is already gone, so a repeated tap skips the
                // cleanup and the toast. Otherwise the cached URL entry is dropped, listeners are
                // told, and the uri permission is released before the list is redrawn.
                if (center.evidenceUris.remove(uri)) {
                    center.evidenceUrlCache.remove(uri.toString())
                    center.onEvidenceChanged()
                    center.releaseUriPermission(uri)
                    center.renderEvidence()
                    Toast.makeText(center, "已移除本地截图", Toast.LENGTH_SHORT).show()
                }
            }
            12 -> {
                val detail = first as SafetyRecordDetailActivity
                val url = second as String
                // The record's updatedAt is passed as image_version next to the URL.
                detail.startActivity(
                    Intent(detail, ChatImageViewerActivity::class.java)
                        .putExtra("image_url", url)
                        .putExtra("image_version", detail.record.updatedAt)
                )
            }
            13 -> {
                val activity = first as BeautySettingsActivity
                val styleId = second as String
                // The scroll position is saved before the filter changes and the beauty manager
                // refreshes, and the bottom panel is redrawn last.
                activity.saveScrollPosition()
                activity.store.setCurrentFilter(styleId)
                QinghuanBeautyManager.refresh()
                activity.refreshBottomPanel()
            }
            14 -> {
                val view = first as LinearLayout
                val activity = second as SafetySettingsActivity
                // The row's clickable flag acts as a gate, so a row set non-clickable ignores taps
                // without being detached.
                if (view.isClickable) activity.loadBlacklist()
            }
            15 -> {
                val activity = first as SafetySettingsActivity
                val entry = second as RemoteBlacklistEntry
                // The entry's person goes through PersonCache first, and single() throws unless
                // exactly one person comes back. The confirm button then hands activity, person
                // and entry to DialogActionListener kind 3.
                val person = PersonCache.cachePeople(listOf(entry.person)).single()
                StyledDialog(
                    activity,
                    DialogSpec(
                        "移出黑名单",
                        "移出后，${person.displayName}可以重新关注你或发起聊天。",
                        null,
                        null,
                        -1,
                        null,
                        "确认移出",
                        DialogActionListener(activity, person, entry, 3),
                        "取消",
                        null,
                        true,
                        true,
                        null
                    )
                ).show()
            }
            16 -> {
                val view = first as LinearLayout
                val action = second as (() -> Unit)
                // Same clickable gate as the blacklist row, but for any action passed in.
                if (view.isClickable) action()
            }
            17 -> {
                val image = first as ImageView
                val activity = second as SocialPreferencesActivity
                // Toggles between two sizes. At any height other than 180dp the image gets 180dp,
                // CENTER_CROP and a transparent background. At exactly 180dp it gets 360dp,
                // FIT_CENTER and opaque black. Width -1 is MATCH_PARENT, and the 3dp top margin is
                // set again because the params object is replaced.
                val isExpanded = image.layoutParams.height != activity.dp(180)
                image.layoutParams = LinearLayout.LayoutParams(-1, activity.dp(if (isExpanded) 180 else 360)).apply {
                    topMargin = activity.dp(3)
                }
                image.scaleType = if (isExpanded) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
                image.setBackgroundColor(if (isExpanded) 0 else 0xff000000.toInt())
                image.requestLayout()
            }
            18 -> {
                val activity = first as SocialPreferencesActivity
                val styleId = second as String
                // The style is written through settingsRepository, and the whole content is
                // re-rendered rather than one panel.
                activity.settingsRepository.setCurrentFilter(styleId)
                activity.renderContent()
            }
            19 -> {
                val activity = first as SocialPreferencesActivity
                val section = second as BeautyTab
                // Only the selected section changes; renderContent redraws from it.
                activity.selectedSection = section
                activity.renderContent()
            }
            20 -> {
                val activity = first as RelationshipActivity
                val person = second as HomePerson
                activity.startActivity(Intent(activity, UserProfileActivity::class.java).putExtra("person_id", person.personId))
            }
            21 -> {
                val activity = first as MembershipActivity
                val plan = second as RemoteMembershipPlan
                // The selected plan always changes. The pending order state is cleared only when
                // the pending plan is a different one, so reselecting the plan that owns the
                // pending order keeps that order.
                activity.selectedPlanId = plan.id
                if (activity.pendingPlanId != plan.id) {
                    activity.pendingOrder = null
                    activity.pendingPaymentMethod = null
                    activity.pendingPlanId = null
                    activity.orderId = null
                }
                activity.render()
            }
            22 -> {
                val view = first as TextView
                val dialog = second as ConsentDialog
                // A disabled view ignores the tap. The dialog is dismissed before its callback
                // runs.
                if (view.isEnabled) {
                    dialog.dismiss()
                    dialog.callback.invoke()
                }
            }
            23 -> {
                val activity = first as RechargeWarningActivity
                val action = second as (() -> Unit)
                // The action runs only when the activity is neither submitting nor locked;
                // otherwise the tap is dropped.
                if (!activity.isSubmitting && !activity.isLocked) action()
            }
            24 -> {
                val activity = first as RevenueActivity
                val option = second as WithdrawalOption
                if (!activity.submitting) {
                    // Taps are ignored while submitting, and re-selecting the current option skips
                    // the re-render.
                    if (option.id != activity.selectedOptionId) {
                        activity.selectedOptionId = option.id
                        activity.renderContent()
                    }
                }
            }
            25 -> {
                val activity = first as WalletActivity
                val plan = second as RechargePlan
                // Same rule as the membership branch: selection always moves, and pending channel,
                // request id and order are cleared only when another plan was pending.
                activity.selectedPlanId = plan.id
                if (activity.pendingPlanId != plan.id) {
                    activity.pendingChannel = null
                    activity.orderRequestId = null
                    activity.pendingPlanId = null
                    activity.pendingOrder = null
                }
                activity.renderContent()
            }
            26 -> {
                val activity = first as ChatActivity
                // At most the first three phrases are passed on. They are copied into an
                // ArrayList, the type that putStringArrayListExtra takes.
                val quickTexts = second as List<String>
                activity.startActivity(
                    Intent(activity, ChatQuickPhraseEditActivity::class.java)
                        .putStringArrayListExtra("phrases", ArrayList(quickTexts.take(3)))
                )
            }
            27 -> {
                val activity = first as ChatActivity
                val sticker = second as RemoteEmojiSticker
                // Without a peer, or when canSendTo refuses the receiver, the branch returns
                // before setSending, so no sending state is left behind.
                val receiverId = activity.peer?.personId ?: return
                if (!activity.canSendTo(receiverId)) return
                activity.setSending(true)
                val taskRunner = activity.taskRunner.value
                val imageUrl = sticker.imageUrl
                val callback = ChatStickerCallback(activity, 1)
                val appContext = taskRunner.appContext
                // The endpoint config is read from the task runner's application context and must
                // be READY with a matching base URL. Only then is the sticker job queued on the
                // runner's executor.
                val endpoint = ActivityUtils.endpointConfig(appContext)
                // Only stickers hosted on the trusted endpoint are sent.
                if (endpoint.state == EndpointState.READY &&
                    TrustedQinghuanUrlPolicy.isSafeRemoteImageUrl(imageUrl.trim(), endpoint.normalizedBaseUrl)
                ) {
                    taskRunner.executor.execute(AnimationJob(taskRunner, imageUrl, receiverId, callback, 1))
                } else {
                    // A rejected URL reports through the same ChatStickerCallback kind 1 as a real
                    // send, as a failure carrying IllegalArgumentException.
                    callback(Result.failure(IllegalArgumentException("表情图片地址不可信")))
                }
            }
            28 -> {
                val activity = first as ChatSettingsActivity
                val blocked = second as Boolean?
                if (activity.blacklistLoading) return
                // A tap during loading does nothing. A previous error, or a null blocked state,
                // re-requests the status instead of toggling it.
                if (activity.blacklistError.isNotBlank() || blocked == null) activity.requestBlacklistStatus()
                else {
                    // requireNotNull throws if the peer is missing. loading is set, the error
                    // cleared and the screen redrawn before updateBlockState is called with
                    // ChatStealthCallback kind 1.
                    val person = requireNotNull(activity.peer)
                    if (activity.blacklistLoading || activity.blacklistState == null) return
                    activity.blacklistLoading = true
                    activity.blacklistError = ""
                    activity.renderContent()
                    activity.blockApiLazy.value.updateBlockState(person.personId, ChatStealthCallback(activity, person, 1))
                }
            }
            else -> {
                // Every kind not listed above lands here and opens the peer's profile from the
                // chat settings screen.
                val activity = first as ChatSettingsActivity
                val person = second as HomePerson
                activity.startActivity(Intent(activity, UserProfileActivity::class.java).putExtra("person_id", person.personId))
            }
        }
    }
}
