/*
 * Runs one of four deferred jobs for the home screen, picked by the mode code: restarting banner
 * auto-scroll, committing the banner index and redrawing the banner, loading images for the slots
 * now on screen, or showing a once-a-day reminder dialog. The jobs read and write state held on
 * the HomeController, such as its handler and auto-scroll runnable, the banner index, the image
 * slots, the set of image keys already loaded and the set of prefetched URLs. The image job keeps
 * imageKeys in step with the visible slots, so images leaving the screen are reset and only new
 * arrivals are fetched. The dialog job stores the day it ran in shared preferences before it
 * builds any views.
 */
package app.feed

import android.app.Dialog
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.AuthUser
import widgets.CallAdoptionRecord
import app.auth.AuthSessionStore
import strings.StringUtils
import callbacks.ApiResultHandler
import java.util.Arrays
import java.util.Calendar
import java.util.Locale

class FeedRunnable(
    val host: HomeController,
    val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                host.resetSwipe()
                // Removing any pending post of autoScroll before scheduling keeps at most one copy
                // queued on the handler, so repeated runs do not stack several scroll callbacks.
                host.handler.removeCallbacks(host.autoScroll)
                host.scheduleAutoScroll()
            }
            1 -> {
                // Records the banner index as the rendered one, then copies the image shown in
                // borderView into avatarView before the banner is redrawn and auto-scroll
                // restarts.
                host.lastRenderKey = host.bannerIndex
                val header = host.binding
                header.avatarView.setImageDrawable((header.borderView as ImageView).drawable)
                host.resetSwipe()
                host.renderBanner()
                host.handler.removeCallbacks(host.autoScroll)
                host.scheduleAutoScroll()
            }
            2 -> {
                val activity = host.activity
                // The flag is cleared first, before any of the early exits below, so a paused or
                // empty screen still leaves it false.
                host.renderScheduled = false
                val set = host.imageKeys
                val list = host.slots
                // Nothing loads while paused or with no slots. If the scroll view itself is off
                // screen, getGlobalVisibleRect returns false and the pass ends.
                if (!host.paused && !list.isEmpty()) {
                    val rect = Rect()
                    if (host.binding.homeScroll.getGlobalVisibleRect(rect)) {
                        // Slots whose image is currently on screen
                        val visibleSlots = ArrayList<Any>()
                        for (element in list) {
                            val slot = element as HomeImageSlot
                            val slotRect = Rect()
                            // A slot counts as visible only if part of its image is on screen and
                            // that part overlaps the scroll view's visible area. Slots scrolled
                            // fully out fail the first check.
                            if (slot.imageView.getGlobalVisibleRect(slotRect) && Rect.intersects(rect, slotRect)) {
                                visibleSlots.add(element)
                            }
                        }
                        if (!visibleSlots.isEmpty()) {
                            val visibleIds = LinkedHashSet<String>()
                            for (element in visibleSlots) {
                                visibleIds.add((element as HomeImageSlot).person.personId)
                            }
                            // Stale ids are those loaded in an earlier pass but not visible now.
                            // They are collected from a copy of imageKeys before anything is
                            // removed, so the set is never changed while it is being walked.
                            val staleIds = ArrayList<String>()
                            for (element in set.toList()) {
                                if (!visibleIds.contains(element)) {
                                    staleIds.add(element)
                                }
                            }
                            for (staleId in staleIds) {
                                // A stale id may have no card, in which case there is no image to
                                // reset. Its key is still removed, so the image loads again when
                                // the slot comes back on screen.
                                val card = host.cards[staleId]
                                if (card != null) {
                                    val staleSlot = card.slot
                                    ImageLoader.resetImage(activity, staleSlot.imageView, staleSlot.person.imageRes)
                                }
                                set.remove(staleId)
                            }
                            for (element in visibleSlots) {
                                val slot = element as HomeImageSlot
                                // add returns false for ids already in the set, so images still on
                                // screen from an earlier pass are not requested again. Only newly
                                // visible slots start a remote load, and ApiResultHandler receives
                                // the result.
                                if (set.add(slot.person.personId)) {
                                    val slotImage = slot.imageView
                                    val person = slot.person
                                    ImageLoader.loadRemoteImage(activity, slotImage, person.imageUrl, person.imageRes, onResult = ApiResultHandler(host, slot, 2))
                                }
                            }
                            // visibleSlots is non-empty here, so maxOrNull cannot yield null and
                            // the throw is never reached. Example: visible slots with indices 3, 4
                            // and 5 give 6 as the first index past them.
                            var nextIndex = visibleSlots.map { (it as HomeImageSlot).index }.maxOrNull()
                                ?: throw NoSuchElementException()
                            nextIndex++
                            // Prefetch the images of up to 8 slots following the visible ones
                            for (element in list.asSequence().filter { ThresholdFilter(nextIndex, 0).invoke(it) == true }.take(8)) {
                                val slot = element as HomeImageSlot
                                val url = slot.person.imageUrl.trim()
                                // Blank URLs are skipped. trimmedUrls keeps every URL already
                                // prefetched, so a URL is prefetched once even across many passes.
                                if (url.length > 0 && host.trimmedUrls.add(url)) {
                                    ImageLoader.prefetchRemoteImage(activity, url, "avatar")
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                val activity: MainActivity = host.activity
                // A dialog cannot be shown for an activity that is finishing or destroyed, so the
                // job does nothing in that case.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val session = AuthSessionStore(activity).loadSession()
                    if (session != null) {
                        val user: AuthUser? = session.user
                        if (user != null) {
                            val id = user.id
                            var userId: Long? = id
                            // Ids of zero or below are treated like a missing user, so no reminder
                            // appears without a positive id.
                            if (id <= 0L) {
                                userId = null
                            }
                            if (userId != null) {
                                // The reminder is shown at most once per user and day
                                val prefKey = StringUtils.concatKey(userId, "shown_")
                                val dateParts = arrayOfNulls<Any>(3)
                                val instance = Calendar.getInstance()
                                val locale = Locale.ROOT
                                // Calendar field 1 is the year, 2 the month and 5 the day of
                                // month. The month is zero-based, so March reads 2, is stored as 3
                                // and prints as 03. Locale.ROOT keeps the digits ASCII whatever
                                // the device locale.
                                dateParts[0] = instance.get(1)
                                dateParts[1] = instance.get(2) + 1
                                dateParts[2] = instance.get(5)
                                val today = String.format(locale, "%04d-%02d-%02d", *Arrays.copyOf(dateParts, 3))
                                val sharedPreferences = activity.getSharedPreferences("qinghuan_daily_anti_fraud_v1", 0)
                                // Today's date is written only when it differs from the stored
                                // value, and before the dialog is built. The && also requires
                                // commit() to report success, so a failed write shows nothing. A
                                // second run on the same day finds today stored and stops.
                                if (sharedPreferences.getString(prefKey, "") != today && sharedPreferences.edit()
                                        .putString(prefKey, today)
                                        .commit()
                                ) {
                                    val dialog = Dialog(activity)
                                    // Feature 1 is FEATURE_NO_TITLE, so the dialog has no title
                                    // bar and the root fills it.
                                    dialog.requestWindowFeature(1)
                                    dialog.setCanceledOnTouchOutside(true)
                                    val root = FrameLayout(activity)
                                    root.setPadding(
                                        CallAdoptionRecord.dp(
                                            24,
                                            activity
                                        ),
                                        CallAdoptionRecord.dp(52, activity),
                                        CallAdoptionRecord.dp(24, activity),
                                        CallAdoptionRecord.dp(30, activity)
                                    )
                                    // The root covers the window with a translucent black tint
                                    // inside its padding. Taps on it go to DismissClickListener in
                                    // mode 0.
                                    root.setBackgroundColor(Color.parseColor("#66000000"))
                                    root.setOnClickListener(DismissClickListener(dialog, 0))
                                    val column = LinearLayout(activity)
                                    // Orientation 1 is vertical and gravity 1 centres children
                                    // horizontally, so the card and close button stack centred.
                                    column.orientation = 1
                                    column.gravity = 1
                                    val card = LinearLayout(activity)
                                    card.orientation = 1
                                    // clipToOutline clips the card's children to the rounded
                                    // gradient background set below.
                                    card.clipToOutline = true
                                    val drawable = GradientDrawable(
                                        GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                                            Color.parseColor("#FFF8FC"),
                                            Color.parseColor("#F1F6FF")
                                        )
                                    )
                                    drawable.cornerRadius =
                                        CallAdoptionRecord.dp(22.0f.toInt(), activity).toFloat()
                                    card.background = drawable
                                    card.setPadding(
                                        CallAdoptionRecord.dp(
                                            22,
                                            activity
                                        ),
                                        CallAdoptionRecord.dp(24, activity),
                                        CallAdoptionRecord.dp(22, activity),
                                        CallAdoptionRecord.dp(22, activity)
                                    )
                                    // Giving the card its own click listener makes it consume
                                    // taps, so touches on the card do not fall through to the
                                    // root's listener.
                                    card.setOnClickListener(ChatItemClickListener(0))
                                    card.addView(
                                        CallAdoptionRecord.createLabel(
                                            activity,
                                            "清欢官方提醒",
                                            14.0f,
                                            "#C12476",
                                            true,
                                            17
                                        )
                                    )
                                    val title =
                                        CallAdoptionRecord.createLabel(activity, "谨防诈骗", 27.0f, "#29222B", true, 17)
                                    title.setPadding(
                                        0,
                                        CallAdoptionRecord.dp(5, activity),
                                        0,
                                        CallAdoptionRecord.dp(10, activity)
                                    )
                                    card.addView(title)
                                    card.addView(
                                        CallAdoptionRecord.createLabel(
                                            activity,
                                            "这些常见话术都是诈骗，请保护好财产和隐私",
                                            13.0f,
                                            "#746A76",
                                            false,
                                            17
                                        )
                                    )
                                    // index counts the rows already added, and each row shows
                                    // index + 1 as its number, so the six pairs are labelled 1 to
                                    // 6. Only the first row (index 0) gets the 16 dp gap under the
                                    // subtitle.
                                    var index = 0
                                    val items = listOf(
                                        Pair("引导至 QQ、微信裸聊", "警惕"),
                                        Pair("声称联系方式被平台屏蔽", "假的"),
                                        Pair("承诺送礼物可以返现", "假的"),
                                        Pair("要求送礼物才线下见面", "假的"),
                                        Pair("声称内部活动能够返利", "假的"),
                                        Pair("声称送礼可与富婆谈对象", "假的"),
                                    )
                                    for (pair in items) {
                                        val number = index + 1
                                        val text = pair.first
                                        val tag = pair.second
                                        val row = LinearLayout(activity)
                                        row.orientation = 0
                                        // Orientation 0 is horizontal and gravity 16 centres
                                        // vertically. The text label has width 0 and weight 1, so
                                        // it fills whatever space the 48 dp tag leaves.
                                        row.gravity = 16
                                        if (index == 0) {
                                            row.setPadding(
                                                0,
                                                CallAdoptionRecord.dp(16, activity),
                                                0,
                                                0
                                            )
                                        }
                                        val label = "$number. $text"
                                        val group: ViewGroup = row
                                        group.addView(
                                            CallAdoptionRecord.createLabel(
                                                activity,
                                                label,
                                                14.0f,
                                                "#464048",
                                                true,
                                                8388611
                                            ), LinearLayout.LayoutParams(
                                                0,
                                                CallAdoptionRecord.dp(38, activity),
                                                1.0f
                                            )
                                        )
                                        group.addView(
                                            CallAdoptionRecord.createLabel(
                                                activity,
                                                tag,
                                                14.0f,
                                                "#D83F83",
                                                true,
                                                17
                                            ), LinearLayout.LayoutParams(
                                                CallAdoptionRecord.dp(48, activity),
                                                CallAdoptionRecord.dp(38, activity)
                                            )
                                        )
                                        card.addView(group)
                                        index = number
                                    }
                                    val moreButton: View = CallAdoptionRecord.createLabel(
                                        activity,
                                        "了解更多诈骗套路",
                                        16.0f,
                                        "#FFFFFF",
                                        true,
                                        17
                                    )
                                    val buttonBackground = GradientDrawable(
                                        GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                                            Color.parseColor("#EF4F9A"),
                                            Color.parseColor("#6D9CF4")
                                        )
                                    )
                                    buttonBackground.cornerRadius =
                                        CallAdoptionRecord.dp(24, activity).toFloat()
                                    moreButton.background = buttonBackground
                                    moreButton.isClickable = true
                                    moreButton.isFocusable = true
                                    // The label is made clickable and focusable so it acts as a
                                    // button. Its clicks go to ClickDispatcher with the dialog and
                                    // activity.
                                    moreButton.setOnClickListener(ClickDispatcher(dialog, activity, 0))
                                    val params = LinearLayout.LayoutParams(
                                        -1,
                                        CallAdoptionRecord.dp(50, activity)
                                    )
                                    params.topMargin = CallAdoptionRecord.dp(14, activity)
                                    card.addView(moreButton, params)
                                    column.addView(
                                        card,
                                        LinearLayout.LayoutParams(-1, -2)
                                    )
                                    val closeButton: View =
                                        CallAdoptionRecord.createLabel(activity, "×", 30.0f, "#FFFFFF", false, 17)
                                    val closeBackground = GradientDrawable()
                                    // Shape 1 is an oval. With the 56 by 56 dp size below, it
                                    // draws a circle with a thin light stroke.
                                    closeBackground.shape = 1
                                    closeBackground.setColor(Color.parseColor("#33000000"))
                                    closeBackground.setStroke(
                                        CallAdoptionRecord.dp(
                                            1,
                                            activity
                                        ), Color.parseColor("#E6FFFFFF")
                                    )
                                    closeButton.background = closeBackground
                                    closeButton.isClickable = true
                                    closeButton.isFocusable = true
                                    closeButton.contentDescription = "关闭每日防诈提醒"
                                    closeButton.setOnClickListener(DismissClickListener(dialog, 1))
                                    val closeParams = LinearLayout.LayoutParams(
                                        CallAdoptionRecord.dp(56, activity),
                                        CallAdoptionRecord.dp(56, activity)
                                    )
                                    closeParams.topMargin = CallAdoptionRecord.dp(18, activity)
                                    column.addView(closeButton, closeParams)
                                    root.addView(
                                        column, FrameLayout.LayoutParams(-1, -2, 17)
                                    )
                                    dialog.setContentView(root)
                                    dialog.show()
                                    // These window settings are applied after show(). The window
                                    // background becomes transparent, dimming is turned off and
                                    // the layout fills the screen, so the root's own tint is the
                                    // only backdrop.
                                    val window: Window? = dialog.window
                                    if (window != null) {
                                        window.setBackgroundDrawable(ColorDrawable(0))
                                        window.setDimAmount(0.0f)
                                        window.setLayout(-1, -1)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
