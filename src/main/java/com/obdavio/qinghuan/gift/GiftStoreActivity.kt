/*
 * Shows a bottom-anchored gift picker for the person passed in the intent, loads the gift catalog
 * and sends a chosen gift in a chosen quantity. onCreate builds the binding by hand and wires the
 * pager and buttons. It stops behind a dialog unless teenager mode is known to be off, and only
 * then calls refreshUi and loadGifts. loadGifts and sendGift change shared fields such as gifts,
 * loading, loadError, selectedGiftId, sending and quantity, then redraw through refreshUi or
 * updateSendButton. requestSeq drops stale catalog responses, and an unconfirmed send saved in the
 * repository makes the screen offer only a retry of that exact request.
 */
package com.obdavio.qinghuan.gift

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.viewpager2.widget.ViewPager2
import app.auth.AuthSessionStore
import app.feed.HomePerson
import app.feed.ImageLoader
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import app.view.ViewFinder
import callbacks.ActivityValueSupplier
import callbacks.ApiResultHandler
import callbacks.GiftItemClickListener
import callbacks.GiftOverlayQueue
import callbacks.GiftPagerAdapter
import callbacks.GiftRepository
import callbacks.GiftRequestRules
import callbacks.GiftSendCompletion
import callbacks.GiftSendCoordinator
import callbacks.GiftStoreDialogClickListener
import callbacks.NumberUtils
import callbacks.PageCallbackDispatcher
import callbacks.PendingGiftSend
import callbacks.ResultHandler
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteGift
import com.obdavio.qinghuan.assets.WalletActivity
import constants.GiftStoreBinding
import java.math.BigDecimal
import java.util.Locale
import java.util.UUID

class GiftStoreActivity : AppCompatActivity() {
    lateinit var binding: GiftStoreBinding
    lateinit var giftPagerAdapter: GiftPagerAdapter
    var callGiftOverlay: GiftOverlayQueue? = null
    /**
     * Read from the "target_person" extra, and null if the extra is absent or of another type.
     * onCreate finishes at once in that case, and the later requireNotNull(session) calls depend
     * on that exit.
     */
    val session by lazy { intent.getSerializableExtra("target_person") as? HomePerson }
    val apiClient by lazy { ActivityValueSupplier(this, 1)() as QinghuanApiClient }
    val giftRepository by lazy { ActivityValueSupplier(this, 2)() as GiftRepository }
    /** The signed-in user's gender, which decides whether the actual gift prices are shown. */
    val gender by lazy { ActivityValueSupplier(this, 3)() as String? }
    var gifts: List<RemoteGift> = emptyList()
    /**
     * Copied by sendGift when a send starts, and multiplied into the cost line by
     * updateSendButton.
     */
    @JvmField var quantity = 1
    /**
     * Starts true, so the first refreshUi shows the loading message before any catalog response
     * arrives.
     */
    var loading = true
    /**
     * A non-blank value makes refreshUi show the failure message with tap-to-retry instead of the
     * gifts.
     */
    var loadError = ""
    val compactLayout by lazy { intent.getBooleanExtra("compact_layout", false) }
    var balance: Double? = null
    /**
     * Zero-based pager page, with 8 gifts per page, as in preloadNextPage and
     * shouldSelectFirstOnPage.
     */
    var currentPage = 0
    /**
     * Cleared on every successful catalog load. An id not found in gifts disables the send and
     * quantity buttons.
     */
    var selectedGiftId: String? = null
    /**
     * True from the start of sendGift until its callback runs. It blocks a second send and
     * disables the buttons.
     */
    @JvmField var sending = false
    /**
     * Bumped for each catalog request and in onDestroy. Each response compares it with the id it
     * captured.
     */
    var requestSeq = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (session == null) { finish(); return }
        val view = layoutInflater.inflate(R.layout.activity_gift_store, null, false)
        // Returns Nothing, so each `?:` below both checks for the view and narrows its type.
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(id)))
        val balanceValue = ViewFinder.findChildViewById(view, R.id.balanceValue) as TextView? ?: missingView(R.id.balanceValue)
        val callGiftLayer = ViewFinder.findChildViewById(view, R.id.callGiftLayer) as FrameLayout? ?: missingView(R.id.callGiftLayer)
        val root = view as FrameLayout
        val giftPager = ViewFinder.findChildViewById(view, R.id.giftPager) as ViewPager2? ?: missingView(R.id.giftPager)
        // The sheet is only checked for presence and is never stored in the binding.
        ViewFinder.findChildViewById(view, R.id.giftSheet) as LinearLayout? ?: missingView(R.id.giftSheet)
        val pageDots = ViewFinder.findChildViewById(view, R.id.pageDots) as LinearLayout? ?: missingView(R.id.pageDots)
        val quantityButton = ViewFinder.findChildViewById(view, R.id.quantityButton) as TextView? ?: missingView(R.id.quantityButton)
        val rechargeButton = ViewFinder.findChildViewById(view, R.id.rechargeButton) as TextView? ?: missingView(R.id.rechargeButton)
        val selectedCost = ViewFinder.findChildViewById(view, R.id.selectedCost) as TextView? ?: missingView(R.id.selectedCost)
        val sendGiftButton = ViewFinder.findChildViewById(view, R.id.sendGiftButton) as TextView? ?: missingView(R.id.sendGiftButton)
        val stateText = ViewFinder.findChildViewById(view, R.id.stateText) as TextView? ?: missingView(R.id.stateText)
        binding = GiftStoreBinding().also {
            it.balanceValue = balanceValue
            it.callGiftLayer = callGiftLayer
            it.root = root
            it.giftPager = giftPager
            it.pageDots = pageDots
            it.quantityButton = quantityButton
            it.rechargeButton = rechargeButton
            it.selectedCost = selectedCost
            it.sendGiftButton = sendGiftButton
            it.stateText = stateText
        }
        setContentView(root)
        giftPagerAdapter = GiftPagerAdapter(this)
        val pager = binding.giftPager as ViewPager2
        pager.adapter = giftPagerAdapter
        // Keeps one page built on each side of the current one; preloadNextPage warms the images
        // one page further.
        pager.offscreenPageLimit = 1
        // Runs before the callback below, which sets currentPage: a new page selects its first gift.
        pager.registerOnPageChangeCallback(PageCallbackDispatcher(this, 0))
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                currentPage = position
                updatePageIndicator()
                preloadNextPage(position)
            }
        })
        // A touch outside the window finishes the activity.
        setFinishOnTouchOutside(true)
        // The compact form shows the call overlay layer, and a tap on the root closes the screen.
        // onStart gives it full height, and it gets no dim.
        if (compactLayout) {
            (binding.callGiftLayer as FrameLayout).isVisible = true
            callGiftOverlay = GiftOverlayQueue(this, binding.callGiftLayer as FrameLayout)
            (binding.root as FrameLayout).setOnClickListener { finish() }
        }
        window.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Example: the normal sheet dims what lies behind to 0.68, and the compact form sets
            // 0.
            attributes = attributes.apply { dimAmount = if (compactLayout) 0f else 0.68f }
            setGravity(Gravity.BOTTOM)
        }
        (binding.rechargeButton as TextView).setOnClickListener { startActivity(Intent(this, WalletActivity::class.java)) }
        (binding.quantityButton as TextView).setOnClickListener { quantity += 1; updateSendButton() }
        (binding.quantityButton as TextView).setOnClickListener {
            // The checked item is quantity's index among the presets, which is -1 when quantity is
            // not one of them.
            val presets = NumberUtils.presetValues.map { it.toString() as CharSequence }.toTypedArray()
            StyledDialog(this, DialogSpec("赠送数量", null, null, presets, NumberUtils.presetValues.indexOf(quantity),
                GiftStoreDialogClickListener(this, 0), null, null, "取消", null, true, true, null)).show()
        }
        // Null when there is no saved session or user, and that case is handled the same as an
        // enabled mode.
        val teenagerEnabled = AuthSessionStore(this).loadSession()?.user?.teenagerEnabled
        // Paid gifts stay closed unless teenager mode is known to be off.
        if (teenagerEnabled != false) {
            val title = if (teenagerEnabled == true) "青少年模式已开启" else "保护状态待同步"
            val message = if (teenagerEnabled == true) "青少年模式下无法使用礼物功能。" else "尚未取得星禾平台青少年模式真值，暂不开放付费礼物。"
            // Dismissing the dialog finishes the activity. The return below means the catalog is
            // never requested.
            StyledDialog(this, DialogSpec(title, message, null, null, -1, null, "知道了", GiftStoreDialogClickListener(this, 1), null, null, true, true, { finish() })).show()
            return
        }
        refreshUi()
        loadGifts()
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart rather than onCreate. Example: at density 2.0 the normal sheet is 430 ×
        // 2.0 = 860 px tall.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, if (compactLayout) WindowManager.LayoutParams.MATCH_PARENT else dpToPx(430))
    }

    override fun onDestroy() {
        // A catalog response arriving after destruction no longer matches requestSeq, so it is
        // ignored.
        requestSeq++
        callGiftOverlay?.release()
        callGiftOverlay = null
        super.onDestroy()
    }

    fun loadGifts() {
        // The loading state is drawn before the request, so the user never sees the old list as
        // current.
        val requestId = ++requestSeq
        loading = true; loadError = ""; refreshUi()
        apiClient.giftCatalog { result ->
            // Results of superseded requests are ignored.
            if (requestId != requestSeq) return@giftCatalog
            if (result is ApiResult.Success) {
                // Only success replaces the list. A failure keeps any earlier gifts but records
                // the error that refreshUi shows.
                gifts = result.value.gifts
                selectedGiftId = null; loading = false; loadError = ""
            } else if (result is ApiResult.Failure) {
                loading = false; loadError = result.error.userMessage
            }
            refreshUi()
            // The catalog handler also takes the balance, the remembered choice and its page.
            ResultHandler(requestId, 0, this).invoke(result)
        }
    }

    fun sendGift(giftId: String, recipientId: String) {
        if (sending) return
        sending = true; updateSendButton()
        val repository = giftRepository
        // Captured now, so a quantity change made while the request runs does not alter this send.
        val currentQuantity = quantity
        // Every exit below goes through this callback, which clears sending. A failure brings the
        // conflict dialog if the recipient still has a pending record, and a toast otherwise.
        val callback: (ApiResult<*>) -> Unit = { result ->
            sending = false
            if (result is ApiResult.Failure && giftRepository.pendingFor(recipientId) != null) showPendingConflictDialog()
            else if (result is ApiResult.Failure) Toast.makeText(this, result.error.userMessage, Toast.LENGTH_LONG).show()
            refreshUi()
        }
        // Failing here happens before any in-flight key is taken, so nothing needs releasing.
        val userId = repository.currentUserId()
        if (userId == null) {
            callback(ApiResult.Failure(ApiFailure.Unauthorized("请先登录后再赠送礼物")))
            return
        }
        val trimmedRecipientId = recipientId.trim()
        val trimmedGiftId = giftId.trim()
        // A fresh id is used only when no earlier unconfirmed request is stored for this pair.
        val requestId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        var pending = PendingGiftSend(quantity = currentQuantity, requestId = requestId, giftId = trimmedGiftId, recipientId = trimmedRecipientId)
        // Rejects requests the rules call invalid and gifts sent to oneself. Both end at the
        // failure at the bottom.
        if (GiftRequestRules.isValid(pending) && trimmedRecipientId != userId.toString()) {
            // One submission at a time per sender and recipient.
            val key = "$userId:$trimmedRecipientId"
            val added = synchronized(GiftRepository.lock) { GiftRepository.inFlightKeys.add(key) }
            if (!added) {
                callback(ApiResult.Failure(ApiFailure.Business(-1, "礼物正在提交，请稍候")))
                return
            }
            val stored = repository.findPending(userId, trimmedRecipientId)
            // Example: a stored request for gift g1 × 3 blocks a new g1 × 1, because the
            // quantities differ.
            if (stored != null && (stored.giftId != trimmedGiftId || stored.quantity != currentQuantity || stored.recipientId != trimmedRecipientId)) {
                GiftRepository.completeSend(key, ApiResult.Failure(ApiFailure.Business(-1, "上一笔礼物结果尚未确认，请先按原礼物和数量重试")), callback)
                return
            }
            // An unconfirmed earlier request is retried with its original request id.
            if (stored != null) pending = stored
            // Only a new request is saved before sending. If saving fails, nothing is sent.
            if (stored == null && !repository.pendingStore.save(userId, pending)) {
                GiftRepository.completeSend(key, ApiResult.Failure(ApiFailure.Configuration("无法安全保存赠送请求，请稍后重试")), callback)
                return
            }
            // The result counts only when the server echoes this request (GiftSendCompletion).
            val coordinator = GiftSendCoordinator(this, pending.recipientId)
            // The token may be null when no session is stored; it is passed along as is.
            val token = AuthSessionStore(this).loadSession()?.token
            repository.apiClient.sendGift(pending.requestId, pending.giftId, pending.quantity, pending.recipientId,
                GiftSendCompletion(pending, coordinator, userId, token, key, ApiResultHandler(this, callback, 27)))
            return
        }
        callback(ApiResult.Failure(ApiFailure.Business(-1, "礼物或接收用户无效，请刷新后重试")))
    }

    /**
     * Draws the first matching state: loading, then load error, then an empty catalog, then a
     * pending gift missing from the catalog, then the normal pager.
     */
    fun refreshUi() {
        (binding.balanceValue as TextView).text = NumberUtils.formatDecimal(balance)
        (binding.pageDots as LinearLayout).removeAllViews()
        if (loading) { showStatusMessage("礼物加载中…", clickable = false); return }
        if (loadError.isNotBlank()) { showStatusMessage("礼物加载失败\n$loadError\n轻触重试", clickable = true); return }
        if (gifts.isEmpty()) { showStatusMessage("暂无可用礼物", clickable = false); return }
        // A pending gift that is still in the catalog falls through to the normal pager. There,
        // canSendGift keeps the page dots from taking taps.
        val pending = giftRepository.pendingFor(requireNotNull(session).personId)
        if (pending != null && gifts.none { it.id == pending.giftId }) {
            val stateText = binding.stateText as TextView
            stateText.text = "上次礼物结果尚未确认\n原礼物已不在当前目录，轻触使用原请求号安全确认"
            stateText.isVisible = true
            stateText.isClickable = true
            stateText.isFocusable = true
            stateText.setOnClickListener { quantity = pending.quantity; sendGift(pending.giftId, pending.recipientId) }
            stateText.setOnClickListener(GiftItemClickListener(this, pending, 0))
            (binding.selectedCost as TextView).text = ""
            (binding.quantityButton as TextView).isEnabled = false
            val sendGiftButton = binding.sendGiftButton as TextView
            // The label shows that a retry of the stored request is running.
            sendGiftButton.text = if (sending) "确认中…" else "安全确认"
            sendGiftButton.isEnabled = !sending
            sendGiftButton.alpha = if (sendGiftButton.isEnabled) 1f else 0.55f
            sendGiftButton.setOnClickListener { quantity = pending.quantity; sendGift(pending.giftId, pending.recipientId) }
            sendGiftButton.setOnClickListener(GiftItemClickListener(this, pending, 1))
            return
        }
        (binding.stateText as TextView).isVisible = false; (binding.giftPager as ViewPager2).isVisible = true
        giftPagerAdapter.notifyDataSetChanged()
        if ((binding.giftPager as ViewPager2).currentItem != currentPage) (binding.giftPager as ViewPager2).setCurrentItem(currentPage, false)
        updatePageIndicator(); updateSendButton()
    }

    /**
     * Example: price 52 and effectivePrice 0 is not a sale. Gender " Female " becomes "female" and
     * costs 5.0, while a null gender costs 52.0.
     */
    fun getGiftCost(gift: RemoteGift): Double {
        val fullPrice = gift.price
        val sale = gift.effectivePrice?.takeIf { it > 0.0 }
        val genderValue = gender
        if (sale != null) return sale
        // Without a sale price, female users pay a flat 5 coins.
        val femaleValues = setOf("2", "female", "woman", "女", "女生")
        return if ((genderValue ?: "").trim().lowercase(Locale.ROOT) in femaleValues) 5.0 else fullPrice
    }

    /**
     * False while a send runs or while this person has an unconfirmed gift. It is used for the
     * page dots' clickable flag.
     */
    fun canSendGift() = !sending && giftRepository.pendingFor(requireNotNull(session).personId) == null

    /**
     * Truncates toward zero. Example: 8 dp at density 2.625 gives 21 px.
     */
    fun dpToPx(value: Int) = (value * resources.displayMetrics.density).toInt()

    // Warms the image cache for the page after the given one (8 gifts per page).
    fun preloadNextPage(page: Int) {
        val allGifts = gifts
        // Example: with 20 gifts, page 1 gives start 16 and prefetches gifts 16–19, and page 2
        // gives start 24, which prefetches nothing.
        val nextPageGifts: List<RemoteGift> = if (page < 0) {
            emptyList()
        } else {
            val start = (page + 1) * 8
            if (start >= 0 && start < allGifts.size) allGifts.subList(start, minOf(start + 8, allGifts.size)) else emptyList()
        }
        for (gift in nextPageGifts) {
            ImageLoader.prefetchRemoteImage(applicationContext, gift.imageUrl, "gift")
        }
    }

    fun updatePageIndicator() {
        (binding.pageDots as LinearLayout).removeAllViews()
        val pageCount = NumberUtils.bitsToBytes(gifts.size)
        (binding.pageDots as LinearLayout).visibility = if (pageCount > 0) View.VISIBLE else View.INVISIBLE
        for (index in 0 until pageCount) {
            val pageDots = binding.pageDots as LinearLayout
            val dot = View(this)
            dot.setBackgroundResource(if (index == currentPage) R.drawable.gift_page_indicator_active else R.drawable.gift_page_indicator_inactive)
            dot.isClickable = index != currentPage && canSendGift()
            dot.contentDescription = "第 ${index + 1} 页礼物"
            dot.setOnClickListener { (binding.giftPager as ViewPager2).setCurrentItem(index, true) }
            // Each dot is 8 dp square with 4 dp on each side.
            val params = LinearLayout.LayoutParams(dpToPx(8), dpToPx(8))
            params.marginStart = dpToPx(4)
            params.marginEnd = dpToPx(4)
            pageDots.addView(dot, params)
        }
    }

    /**
     * Has only a dismiss button, which carries no listener. The stored request stays until a retry
     * confirms it.
     */
    fun showPendingConflictDialog() {
        StyledDialog(
            this,
            DialogSpec(
                "上一笔结果尚未确认",
                "为避免重复扣费，请先按原礼物和数量重试，等待星禾平台返回明确结果。",
                null, null, -1, null, "知道了", null, null, null, true, true, null
            )
        ).show()
    }

    /**
     * Hides the pager and dots and disables every action. Only a clickable message retries
     * loadGifts.
     */
    fun showStatusMessage(message: String, clickable: Boolean) {
        (binding.giftPager as ViewPager2).isVisible = false
        (binding.pageDots as LinearLayout).visibility = View.INVISIBLE
        val stateText = binding.stateText as TextView
        stateText.text = message
        stateText.isVisible = true
        stateText.isClickable = clickable
        stateText.isFocusable = clickable
        // Clearing the listener when not clickable stops an old retry handler from firing on a
        // loading or empty message.
        stateText.setOnClickListener(if (clickable) View.OnClickListener { loadGifts() } else null)
        (binding.selectedCost as TextView).text = ""
        (binding.quantityButton as TextView).isEnabled = false
        val sendGiftButton = binding.sendGiftButton as TextView
        sendGiftButton.text = "赠送"
        sendGiftButton.isEnabled = false
        sendGiftButton.alpha = 0.45f
        sendGiftButton.setOnClickListener(null)
    }

    /**
     * Whether a page change moves the selection to that page's first gift: only when the selected
     * gift is not on the page and no unconfirmed gift holds the selection.
     */
    fun shouldSelectFirstOnPage(): Boolean {
        // Example: currentPage 1 checks gifts 8–15 for the selected id.
        val onPage = gifts.drop(currentPage * 8).take(8).any { it.id == selectedGiftId }
        // With no session the pending check is skipped, so only the page test decides.
        return !onPage && session?.let { giftRepository.pendingFor(it.personId) } == null
    }

    /** The selection's cost line, which updateSendButton writes with the buttons. */
    fun updateSelectionSummary() = updateSendButton()

    fun updateSendButton() {
        // Null when nothing is selected or the selected id left the catalog after a reload.
        val selected = gifts.firstOrNull { it.id == selectedGiftId }
        val quantityButton = binding.quantityButton as TextView
        // Quantity is picked from the presets; nothing here resets or caps it.
        quantityButton.text = "$quantity⌃"
        quantityButton.isEnabled = selected != null && !sending
        quantityButton.alpha = if (quantityButton.isEnabled) 1f else 0.5f
        // BigDecimal keeps the product exact before formatting. Example: a cost of 5.0 at quantity
        // 3 gives 15.0, and a quantity below 1 counts as 1.
        val cost = selected?.let {
            "所需 ${NumberUtils.formatDecimal(BigDecimal.valueOf(getGiftCost(it)).multiply(BigDecimal(quantity.coerceAtLeast(1))).toDouble())} 金币"
        }
        (binding.selectedCost as TextView).text = cost ?: ""
        val sendGiftButton = binding.sendGiftButton as TextView
        sendGiftButton.text = if (sending) "发送中…" else "赠送"
        sendGiftButton.isEnabled = selected != null && !sending
        sendGiftButton.alpha = if (!sendGiftButton.isEnabled) 0.55f else 1f
        // The listener holds the gift selected at this call, so it must be rebuilt whenever the
        // selection changes.
        sendGiftButton.setOnClickListener { selected?.let { sendGift(it.id, requireNotNull(session).personId) } }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
