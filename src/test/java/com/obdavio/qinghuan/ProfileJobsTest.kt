/*
 * Drives the Profile tab and the screens it reaches under Robolectric. It seeds users, follows,
 * photos and coins into StandInServer's store before each UI action, then checks both the visible
 * text and the store afterwards. Each test signs in through AppHost and opens the main screen,
 * usually through profileTab, which waits for the tab's request and pending settings to settle.
 * Screens started from there are popped from the shadow's started-activity queue with started and
 * launched with AppHost.start. Views are found by visible text or content description, and clicks
 * go to the nearest ancestor with a click listener.
 */
package com.obdavio.qinghuan

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.obdavio.qinghuan.assets.CheckinActivity
import com.obdavio.qinghuan.assets.MembershipActivity
import com.obdavio.qinghuan.assets.WalletActivity
import com.obdavio.qinghuan.call.CallChoiceActivity
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.chat.ChatImageCropActivity
import com.obdavio.qinghuan.invite.InvitationActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.profile.AlbumActivity
import com.obdavio.qinghuan.profile.MyProfileActivity
import com.obdavio.qinghuan.profile.ProfileEditActivity
import com.obdavio.qinghuan.profile.ProfilePhotoViewerActivity
import com.obdavio.qinghuan.profile.RealNameVerificationActivity
import com.obdavio.qinghuan.profile.RealPersonVerificationActivity
import com.obdavio.qinghuan.profile.VerificationActivity
import com.obdavio.qinghuan.safety.SafetyCenterActivity
import com.obdavio.qinghuan.settings.AccountSecurityActivity
import com.obdavio.qinghuan.settings.BeautySettingsActivity
import com.obdavio.qinghuan.settings.SettingsActivity
import com.obdavio.qinghuan.settings.SocialPreferencesActivity
import com.obdavio.qinghuan.social.RelationshipActivity
import com.obdavio.qinghuan.social.SocialUserListActivity
import com.obdavio.qinghuan.support.CustomerServiceActivity
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/**
 * The Profile tab, another user's profile and photo viewer, the own home page, album, photo review,
 * verification, profile edit and avatar crop: from the main screen
 * of a signed-in user, against the stand-in server with a second user.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileJobsTest {
    @After
    fun endApp() = AppHost.end()

    /**
     * A getter, not a stored value, so every use reads whatever StandInServer.store holds at that
     * moment.
     */
    private val store get() = StandInServer.store

    /** The Profile tab, once it shows the server's counts. */
    private fun profileTab(main: MainActivity): MainActivity {
        main.findViewById<View>(R.id.navProfile).performClick()
        // A null controller makes both comparisons false, so the wait keeps failing until the
        // controller exists, has no request in flight and has no pending settings.
        assertTrue(AppHost.waitFor { main.profileController?.requestInFlight == false && main.profileController?.pendingSettings == 0 })
        return main
    }

    /** The [n]th view in front whose text is [text] (else starts with it), clicked where it takes clicks. */
    private fun clickNth(a: Activity, text: String, n: Int) {
        // Collects, depth first in child order, every visible TextView whose text starts with the
        // given text; an invisible group returns before its children are visited, so its whole
        // subtree is skipped.
        val found = mutableListOf<View>()
        fun find(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.toString().startsWith(text)) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        find(AppHost.frontView(a))
        // Exact matches win: if any label equals the text, the prefix-only matches are dropped, so
        // index 1 of "删除" counts only exact "删除" labels; with no exact match, the prefix matches
        // stay and are indexed in tree order.
        found.filter { (it as TextView).text.toString() == text }.takeIf { it.isNotEmpty() }?.let { found.retainAll(it) }
        // An index past the list fails with the screen's visible text in the message, so a failure
        // shows what was actually on screen.
        var v: View? = found.getOrNull(n) ?: error("no \"$text\" in ${AppHost.visibleText(a)}")
        // Climbs from the label to the first ancestor with a click listener, since rows often take
        // clicks on a container; if none has one, v ends null and the !! throws.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    private fun click(a: Activity, text: String) = clickNth(a, text, 0)

    /**
     * Searches the whole window by content description, not only the front view, and clicks the
     * first match; no match makes first() throw.
     */
    private fun clickDescribed(a: Activity, description: String) {
        val found = ArrayList<View>()
        a.window.decorView.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.first().performClick()
    }

    /**
     * Waits with peek, then takes the intent with nextStartedActivity, which removes it from the
     * queue, so each call consumes exactly one start.
     */
    private fun started(a: Activity): Intent {
        assertTrue(AppHost.waitFor { shadowOf(a).peekNextStartedActivity() != null })
        return shadowOf(a).nextStartedActivity
    }

    /**
     * Substring match on any visible text, so a short label also matches a longer text that holds
     * it.
     */
    private fun shows(a: Activity, text: String) = AppHost.waitFor { AppHost.visibleText(a).any { it.contains(text) } }

    @Test
    fun profileTabShowsOwnSummaryCountsAndCharges() {
        val me = AppHost.signIn()
        val other = store.addUser("小林", gender = "male")
        store.follow(other, me)
        store.follow(me, other)
        store.follow(store.addUser("阿杰", gender = "male"), me)
        store.setCoins(me, 88.0)
        val tab = profileTab(AppHost.home())
        // me follows one user and two users follow me, so followCounts gives (following, fans) =
        // (1, 2), which the tab shows as "1\n关注" and "2\n粉丝".
        assertEquals(1 to 2, store.followCounts(me))
        val text = AppHost.visibleText(tab)
        // Each stat keeps its number and caption on two lines of one TextView, and coins set as
        // 88.0 are shown as "88 金币" with no decimal part.
        assertTrue(text.toString(), text.containsAll(listOf("阿青", "1\n关注", "2\n粉丝", "我的钱包\n88 金币")))
        assertTrue(text.any { it.startsWith("晴空号 $me") })
        // The chat charges row (women only) shows the server's charges once synced.
        assertTrue(text.contains("文字 0 · 语音 30 · 视频 60"))
    }

    @Test
    fun profileTabOpensEachOfItsScreens() {
        AppHost.signIn()
        val tab = profileTab(AppHost.home())
        val ways = mapOf(
            R.id.profileSummaryCard to MyProfileActivity::class.java, R.id.editProfile to ProfileEditActivity::class.java,
            R.id.manageAlbum to AlbumActivity::class.java, R.id.followingStat to SocialUserListActivity::class.java,
            R.id.fansStat to SocialUserListActivity::class.java, R.id.visitorsStat to SocialUserListActivity::class.java,
            R.id.walletCard to WalletActivity::class.java, R.id.vipCard to MembershipActivity::class.java,
            R.id.verificationEntry to CheckinActivity::class.java, R.id.profileVisitorsEntry to SocialPreferencesActivity::class.java,
            R.id.inviteEntry to InvitationActivity::class.java, R.id.revenueEntry to BeautySettingsActivity::class.java,
        )
        // Map order sets the click order; because started pops each intent, every click is matched
        // with its own start, and the resource entry name in the message identifies the view that
        // failed.
        for ((id, screen) in ways) {
            tab.findViewById<View>(id).performClick()
            assertEquals(tab.resources.getResourceEntryName(id), screen.name, started(tab).component!!.className)
        }
    }

    @Test
    fun profileTabMenuRowsOpenTheirScreens() {
        AppHost.signIn()
        val tab = profileTab(AppHost.home())
        val rows = mapOf(
            "在线状态" to SocialPreferencesActivity::class.java, "身份认证" to VerificationActivity::class.java,
            "聊天收费" to SocialPreferencesActivity::class.java, "守护关系" to RelationshipActivity::class.java,
            "在线客服" to CustomerServiceActivity::class.java, "举报与反馈" to SafetyCenterActivity::class.java,
            "账号与安全" to AccountSecurityActivity::class.java, "设置中心" to SettingsActivity::class.java,
        )
        // Rows are found by their title text; "在线状态" and "聊天收费" both open
        // SocialPreferencesActivity, so the extra click below tells them apart by its "mode"
        // extra.
        for ((title, screen) in rows) {
            click(tab, title)
            assertEquals(title, screen.name, started(tab).component!!.className)
        }
        click(tab, "聊天收费")
        assertEquals("CHARGES", started(tab).getStringExtra("mode"))
    }

    /** A user's profile as the main screen's feeds open it (MainActivity.showUser: "person_id"). */
    private fun profileOf(id: Long): UserProfileActivity {
        val main = AppHost.home()
        // The id goes in as a String extra; waiting for "清欢号：" ensures the profile has loaded
        // before anything is read.
        val profile = AppHost.start(Intent(main, UserProfileActivity::class.java).putExtra("person_id", "$id")) as UserProfileActivity
        assertTrue(shows(profile, "清欢号："))
        return profile
    }

    @Test
    fun otherUsersProfileShowsApprovedPhotosAndFollowCountsOnBothSides() {
        val me = AppHost.signIn()
        val other = store.addUser("小林", gender = "male")
        store.addPhoto(other); store.addPhoto(other); store.addPhoto(other, approved = false)
        val profile = profileOf(other)
        // Two approved photos and one unapproved: only the approved ones reach the pager, so the
        // counter reads "1 / 2".
        assertTrue(shows(profile, "1 / 2"))
        assertTrue(AppHost.visibleText(profile).containsAll(listOf("小林", "清欢号：$other", "个性签名：你好，我是小林")))

        val follow = profile.findViewById<TextView>(R.id.followButton)
        assertTrue(shows(profile, "+ 关注"))
        follow.performClick()
        // The button must both read "已关注" and be enabled again, which happens only after the
        // server answers; the store then has me following one user and the other user with one
        // fan.
        assertTrue(AppHost.waitFor { follow.text == "已关注" && follow.isEnabled })
        assertTrue(store.isFollowing(me, other))
        assertEquals(1, store.followCounts(me).first)
        assertEquals(1, store.followCounts(other).second)

        // A second click unfollows, and both counts return to zero.
        follow.performClick()
        assertTrue(AppHost.waitFor { follow.text == "+ 关注" && follow.isEnabled })
        assertEquals(0 to 0, store.followCounts(me).first to store.followCounts(other).second)
    }

    @Test
    fun otherUsersProfileLeadsToMessageCallAndReport() {
        val me = AppHost.signIn()
        val other = store.addUser("小周", gender = "male")
        val profile = profileOf(other)
        profile.findViewById<View>(R.id.messageButton).performClick()
        // Both the chat and the call choice receive the other user's id as a String "person_id"
        // extra.
        started(profile).let { assertEquals(ChatActivity::class.java.name, it.component!!.className); assertEquals("$other", it.getStringExtra("person_id")) }
        profile.findViewById<View>(R.id.callButton).performClick()
        started(profile).let { assertEquals(CallChoiceActivity::class.java.name, it.component!!.className); assertEquals("$other", it.getStringExtra("person_id")) }

        profile.findViewById<View>(R.id.moreButton).performClick()
        // The more menu names the user in its report entry; the report screen it starts is
        // launched by hand from the popped intent.
        click(profile, "举报小周")
        val report = AppHost.start(started(profile)) as SafetyCenterActivity
        assertTrue(shows(report, "举报对象：用户 小周"))
        click(report, "骚扰辱骂")
        click(report, "提交举报")
        assertTrue(AppHost.waitFor { store.safetyRecordsOf(me).isNotEmpty() })
        // Choosing "骚扰辱骂" is stored as category "harassment", with the other user as the target of
        // the only record.
        store.safetyRecordsOf(me).single().let { assertEquals(other, it.targetUserId); assertEquals("harassment", it.category) }
    }

    @Test
    fun photoViewerBrowsesAndLikesPhotos() {
        val me = AppHost.signIn()
        val other = store.addUser("小吴", gender = "male")
        store.addPhoto(other); store.addPhoto(other)
        val profile = profileOf(other)
        assertTrue(shows(profile, "1 / 2"))
        // ViewPager2 holds its pages in an inner RecyclerView, its first child, so the first
        // page's item view is reached through that.
        val pages = profile.findViewById<ViewPager2>(R.id.photoPager).getChildAt(0) as RecyclerView
        // Idles first, because the view holder for position 0 exists only after the pager has laid
        // out its pages.
        AppHost.idle(100)
        pages.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val viewer = AppHost.start(started(profile)) as ProfilePhotoViewerActivity
        assertTrue(shows(viewer, "1/2"))
        click(viewer, "下一张")
        assertTrue(shows(viewer, "2/2"))
        // The liked photo's id is taken from the viewer's own list at index 1, the page shown
        // after "下一张".
        val liked = viewer.photos[1].id
        click(viewer, "♡  0 · 喜欢")
        assertTrue(shows(viewer, "♥  1 · 已喜欢"))
        // Liking turns "♡  0 · 喜欢" into "♥  1 · 已喜欢", and the store lists exactly this user among
        // that photo's likes.
        assertEquals("liked $liked", listOf(me), store.photosOf(other).single { it.id == liked }.likes.toList())
    }

    /** Opens the Profile tab's entry [id] and the screen it starts. */
    private fun fromTab(tab: MainActivity, id: Int): Activity {
        tab.findViewById<View>(id).performClick()
        return AppHost.start(started(tab))
    }

    /** Small PNGs in the cache dir, handed in as the image picker hands its result to the screen (file paths). */
    private fun pick(a: Activity, count: Int) {
        // The picker must already have been started: its intent is consumed here and has to name
        // the selector's supporter activity.
        assertTrue(started(a).component!!.className.endsWith("PictureSelectorSupporterActivity"))
        val media = (1..count).map {
            // Random names keep a second pick in the same test from overwriting earlier files.
            val file = File(a.cacheDir, "picked_${Random.nextInt(1, 1_000_000)}.png")
            file.outputStream().use { out ->
                Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA + it) }
                    .compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            LocalMedia().apply { path = file.absolutePath; mimeType = "image/png" }
        }
        // Hands the list straight to the result listener on the selector's shared config, which is
        // the path the screen receives picker results through.
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(ArrayList(media))
    }

    /**
     * Grants, through the application shadow, both the split image-read permissions and the older
     * storage read permission.
     */
    private fun grantPhotos() = shadowOf(AppHost.context as Application).grantPermissions(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Manifest.permission.READ_EXTERNAL_STORAGE,
    )

    @Test
    fun myProfileShowsOwnPageAndItsManageMenu() {
        val me = AppHost.signIn()
        store.addPhoto(me); store.addPhoto(me); store.addPhoto(me, approved = false)
        val page = fromTab(profileTab(AppHost.home()), R.id.profileSummaryCard) as MyProfileActivity
        assertTrue(shows(page, "1 / 2"))
        assertTrue(AppHost.visibleText(page).toString(), AppHost.visibleText(page).containsAll(listOf("阿青", "清欢号：$me", "个性签名：你好，我是阿青", "✎ 编辑资料", "相册管理")))
        // On the own page, callButton opens the profile editor and messageButton opens the album.
        page.findViewById<View>(R.id.callButton).performClick()
        assertEquals(ProfileEditActivity::class.java.name, started(page).component!!.className)
        page.findViewById<View>(R.id.messageButton).performClick()
        assertEquals(AlbumActivity::class.java.name, started(page).component!!.className)
        page.findViewById<View>(R.id.moreButton).performClick()
        click(page, "身份认证")
        assertEquals(VerificationActivity::class.java.name, started(page).component!!.className)
    }

    @Test
    fun albumAddsTwoPhotosSetsACoverDeletesOneAndOpensItsReview() {
        val me = AppHost.signIn()
        grantPhotos()
        val tab = profileTab(AppHost.home())
        var album = fromTab(tab, R.id.manageAlbum)
        // An empty album shows its empty state; after picking two files, both upload, the counter
        // reads "2/9" and both photos are marked "审核中".
        assertTrue(shows(album, "还没有上传照片"))
        click(album, "+\n上传照片")
        pick(album, 2)
        assertTrue(AppHost.waitFor { store.photosOf(me).size == 2 })
        assertTrue(shows(album, "2/9"))
        assertEquals(listOf("审核中", "审核中"), AppHost.visibleText(album).filter { it == "审核中" }.take(2))

        // Once reviewed, the photo that is not the cover becomes it, and the other one is deleted.
        store.photosOf(me).forEach { store.reviewPhoto(it.id, "approved") }
        // After approval exactly one photo must be the cover, or single() throws; the other one is
        // then made the cover.
        val (cover, other) = store.photosOf(me).partition { it.cover }.let { it.first.single() to it.second.single() }
        // Reopens the album so it reflects the approved state and offers "设为封面".
        album = fromTab(tab, R.id.manageAlbum)
        assertTrue(shows(album, "设为封面"))
        click(album, "设为封面")
        assertTrue(AppHost.waitFor { store.photosOf(me).single { it.cover }.id == other.id })
        assertTrue(shows(album, "当前封面"))
        // The album lists the cover first, so the new cover moves to index 0.
        assertTrue(AppHost.waitFor { (album as AlbumActivity).photos.first().id == other.id })
        // With the new cover first, the second exact "删除" label belongs to the former cover, and
        // that is the photo deleted.
        clickNth(album, "删除", 1)
        click(album, "确认删除")
        assertTrue(AppHost.waitFor { store.photosOf(me).map { it.id } == listOf(other.id) })
        assertTrue(shows(album, "1/9"))
        assertTrue(cover.id != other.id)

        // Collects every ImageView with a click listener; after the deletion exactly one must
        // remain, and clicking it opens the review page of the remaining photo, shown approved and
        // as cover.
        fun images(v: View): List<View> = if (v is ViewGroup) (0 until v.childCount).flatMap { images(v.getChildAt(it)) }
            else listOfNotNull(v.takeIf { it is ImageView && it.hasOnClickListeners() })
        images(album.window.decorView).single().performClick()
        val review = AppHost.start(started(album))
        assertTrue(shows(review, "已通过 · 封面"))
    }

    private fun field(a: Activity, hint: String): EditText {
        // Depth-first search for the first EditText whose hint equals the text exactly; none found
        // fails with the hint in the message.
        fun find(v: View): EditText? = if (v is EditText && v.hint?.toString() == hint) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(a.window.decorView) ?: error("no field \"$hint\"")
    }

    @Test
    fun realNameFormWantsAValidIdNumberThenSubmits() {
        val me = AppHost.signIn()
        // Real-person verification is already approved, which the hub shows as "已认证".
        store.editUser(me) { it.realPersonStatus = "approved" }
        val tab = profileTab(AppHost.home())
        click(tab, "身份认证")
        val hub = AppHost.start(started(tab)) as VerificationActivity
        assertTrue(shows(hub, "已认证"))
        click(hub, "实名认证")
        val form = AppHost.start(started(hub)) as RealNameVerificationActivity
        field(form, "请输入真实姓名").setText("张晓青")
        // With only a name filled in, submitting stops at the ID-number check with a toast, and
        // the server status stays "not_submitted".
        click(form, "校验并提交审核")
        assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast())
        assertEquals("not_submitted", store.getUser(me)!!.realNameStatus)

        // With a well-formed ID number, the check passes and a confirm dialog follows; confirming
        // closes the form and leaves the status "pending" with the entered name.
        field(form, "请输入身份证号").setText("11010519491231002X")
        click(form, "校验并提交审核")
        click(form, "确认提交")
        assertTrue(AppHost.waitFor { form.isFinishing })
        assertEquals("二要素校验通过，已提交后台审核", ShadowToast.getTextOfLatestToast())
        store.getUser(me)!!.let { assertEquals("pending" to "张晓青", it.realNameStatus to it.realName) }
    }

    @Test
    fun realPersonSelfieIsUploadedForReviewBeforeRealNameUnlocks() {
        val me = AppHost.signIn(gender = "male")
        grantPhotos()
        val tab = profileTab(AppHost.home())
        val hub = fromTab(tab, R.id.verificationEntry) as VerificationActivity
        // A male user without real-person approval gets a dialog asking for a photo first when
        // tapping real-name; it is dismissed so the hub takes taps again.
        assertTrue(shows(hub, "未认证"))
        click(hub, "实名认证")
        assertTrue(shows(hub, "请先上传本人真实照片并等待平台审核通过。"))
        ShadowDialog.getLatestDialog().dismiss()

        click(hub, "真人认证")
        val selfie = AppHost.start(started(hub)) as RealPersonVerificationActivity
        click(selfie, "+ 选择照片")
        pick(selfie, 1)
        click(selfie, "提交审核")
        click(selfie, "确认提交")
        assertTrue(AppHost.waitFor { selfie.isFinishing })
        assertEquals("已提交真人审核", ShadowToast.getTextOfLatestToast())
        // The selfie is kept under an uploads/ path with status "pending", and the hub reopened
        // from the tab shows "审核中".
        store.getUser(me)!!.let { assertEquals("pending", it.realPersonStatus); assertTrue(it.realPersonPath.contains("uploads/")) }
        assertTrue(shows(fromTab(tab, R.id.verificationEntry), "审核中"))
    }

    @Test
    fun profileEditSavesTheBioAndSendsANewNicknameToReview() {
        val me = AppHost.signIn()
        val tab = profileTab(AppHost.home())
        val edit = fromTab(tab, R.id.editProfile) as ProfileEditActivity
        // The field is filled only once the account loads, so the wait is for the current nickname
        // before anything is edited.
        assertTrue(AppHost.waitFor { field(edit, "2–10 个字符").text.toString() == "阿青" })
        // A one-character nickname breaks the 2–10 rule, shown in a dialog, and nothing is sent,
        // so pendingNickname stays empty.
        field(edit, "2–10 个字符").setText("青")
        click(edit, "保存")
        assertTrue(shows(edit, "昵称请输入 2–10 个字符"))
        ShadowDialog.getLatestDialog().dismiss()
        assertEquals("", store.getUser(me)!!.pendingNickname)

        // An unchanged nickname saves only the bio, which takes effect directly without review.
        field(edit, "2–10 个字符").setText("阿青")
        field(edit, "最多 30 个字符").setText("喜欢看海")
        click(edit, "保存")
        assertTrue(shows(edit, "资料已保存"))
        assertEquals("喜欢看海", store.getUser(me)!!.bio)
        // Going through profileTab again waits for the tab to reload, after which it shows the new
        // bio.
        profileTab(tab)
        assertTrue(AppHost.visibleText(tab).contains("个性签名：喜欢看海"))

        field(edit, "2–10 个字符").setText("青青子")
        click(edit, "保存")
        assertTrue(shows(edit, "昵称审核中"))
        // A changed nickname is not applied: it waits as pendingNickname while nickname keeps the
        // old value.
        store.getUser(me)!!.let { assertEquals("青青子" to "阿青", it.pendingNickname to it.nickname) }
    }

    @Test
    fun profileEditCropsANewAvatarAndSendsItToReview() {
        val me = AppHost.signIn()
        grantPhotos()
        val edit = fromTab(profileTab(AppHost.home()), R.id.editProfile) as ProfileEditActivity
        clickDescribed(edit, "更换头像")
        pick(edit, 1)
        val cropIntent = started(edit)
        // After the pick, the editor starts the crop screen with purpose "avatar".
        assertEquals("avatar", cropIntent.getStringExtra("purpose"))
        val crop = AppHost.start(cropIntent) as ChatImageCropActivity
        click(crop, "使用该头像")
        assertTrue(crop.isFinishing)
        // The crop screen runs apart from the editor, so its RESULT_OK is handed to the editor
        // through the shadow.
        shadowOf(edit).receiveResult(cropIntent, Activity.RESULT_OK, null)
        assertTrue(shows(edit, "头像已提交审核"))
        store.getUser(me)!!.let { assertEquals("pending", it.avatarReviewStatus); assertTrue(it.pendingAvatar.startsWith("uploads/")) }
        // The upload key is the pending path without "uploads/"; decoding its bytes shows the
        // saved avatar is 720 pixels wide.
        assertEquals(720, store.uploads[store.getUser(me)!!.pendingAvatar.removePrefix("uploads/")]!!.bytes.let { BitmapFactory.decodeByteArray(it, 0, it.size).width })
    }
}
