package com.obdavio.qinghuan

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.utils.DoubleUtils
import com.obdavio.qinghuan.main.DynamicImageViewerActivity
import com.obdavio.qinghuan.main.DynamicPublishActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.profile.MyProfileActivity
import com.obdavio.qinghuan.safety.SafetyCenterActivity
import com.obdavio.qinghuan.ui.PullToRefreshScrollView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.io.File

/**
 * The Dynamic tab (following and square feeds with paging, like/unlike, report, block,
 * reduce-recommend and its summary, deleting an own post, opening the author and a post's images),
 * DynamicPublish (text and images) and DynamicImageViewer on the tapped image.
 */
@RunWith(RobolectricTestRunner::class)
class FeedJobsTest {
    @After
    fun endApp() = AppHost.end()

    /**
     * A getter rather than a stored value, so each use reads StandInServer.store as it is at that
     * moment.
     */
    private val store get() = StandInServer.store

    /**
     * Clicks the view showing text inside the front-most view of screen; the !! fails the test
     * with a NullPointerException if no such view is found.
     */
    private fun tap(screen: Activity, text: String) = AppHost.viewWithText(AppHost.frontView(screen), text)!!.performClick()

    /**
     * Matches by substring, so a part of a longer visible text is enough.
     */
    private fun shows(screen: Activity, text: String) = AppHost.visibleText(screen).any { it.contains(text) }

    /** The signed-in user's main screen, on the Dynamic tab (past the location prompt). */
    private fun dynamicTab(): MainActivity {
        val main = AppHost.home()
        // Clicking navDynamic selects the Dynamic tab; clicking it again later reloads the feed.
        main.findViewById<View>(R.id.navDynamic).performClick()
        return main
    }

    /**
     * The post cards are the direct children of this container, which card() and the childCount
     * assertions rely on.
     */
    private fun posts(main: MainActivity) = main.findViewById<LinearLayout>(R.id.postsContainer)

    /** The card whose text is [copy]. */
    private fun card(main: MainActivity, copy: String): View? = posts(main).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.postCopy).text.toString() == copy }
    }

    /**
     * The wait only yields a boolean, so the card is looked up again afterwards; the assertion
     * message names the missing copy.
     */
    private fun waitCard(main: MainActivity, copy: String): View {
        assertTrue("card $copy", AppHost.waitFor { card(main, copy) != null })
        return card(main, copy)!!
    }

    /** A small PNG in the app's cache dir, as a picked photo. */
    private fun png(name: String): File = File(AppHost.context.cacheDir, name).also { file ->
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Taps 添加照片 and hands [file] back through the listener the picker was started with. */
    private fun pick(screen: DynamicPublishActivity, file: File) {
        // The media-images permission is granted before the tap, so it is already held when the
        // add-photo button is handled.
        shadowOf(AppHost.context as android.app.Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The picker skips a tap within 600 ms of its last one; its clock (SystemClock) starts again with each test.
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, Long.MIN_VALUE / 2)
        tap(screen, "添加照片")
        // Checks only that the started activity's class name contains "PictureSelector", which
        // shows the tap launched the picker.
        assertTrue(shadowOf(screen).nextStartedActivity.component!!.className.contains("PictureSelector"))
        // The path is set without checking the file, so a nonexistent file reaches the publish
        // screen too, as the missing.png case needs.
        val media = LocalMedia().apply { path = file.absolutePath; mimeType = "image/png" }
        // Calls the listener kept in the shared selector config as if the picker returned one
        // item; it must follow the tap, because the tap is what starts the picker with that
        // listener.
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(media))
    }

    private fun publishScreen(main: MainActivity): DynamicPublishActivity {
        // AppHost.follow takes the activity this click started; the cast fails the test if it is
        // not the publish screen.
        main.findViewById<View>(R.id.publishButton).performClick()
        return AppHost.follow(main) as DynamicPublishActivity
    }

    private fun publish(main: MainActivity, text: String, image: File?) {
        val screen = publishScreen(main)
        // The publish screen exposes its editor, so the text is set directly instead of typed.
        screen.editor.setText(text)
        if (image != null) pick(screen, image)
        tap(screen, "发布")
        // A finishing publish screen marks a successful publish; the toast then says the post is
        // under review.
        assertTrue("published $text", AppHost.waitFor { screen.isFinishing })
        assertEquals("发布成功，内容已进入审核", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun publishedPostsShowInTheSquareAndInAFollowersFollowingFeed() {
        // signIn returns the new user's id, which the store uses to look up that user's posts.
        val me = AppHost.signIn("晴川")
        var main = dynamicTab()
        publish(main, "湖边散步，一张照片", png("lake.png"))
        publish(main, "今天只想说说话", null)
        val mine = store.postIds(me).map { store.posts[it]!! }
        // The store lists the user's posts in publish order: the photo post first, then the
        // text-only one.
        assertEquals(listOf("湖边散步，一张照片", "今天只想说说话"), mine.map { it.content })
        // The photo post carries one image and the text post none, matching the single PNG picked.
        assertEquals(listOf(1, 0), mine.map { it.images.size })

        main.findViewById<View>(R.id.navDynamic).performClick() // back on the tab: the feed reloads
        val withImage = waitCard(main, "湖边散步，一张照片")
        // The media container holds one child per image of the post.
        assertEquals(1, withImage.findViewById<LinearLayout>(R.id.postMediaContainer).childCount)
        waitCard(main, "今天只想说说话")

        // A second sign-in switches the session to 阿木, so the main screen is opened again below
        // for that user.
        val follower = AppHost.signIn("阿木")
        store.follow(follower, me)
        main = dynamicTab()
        // The 关注 tab shows only followed authors, so 晴川's two posts appearing there proves the
        // follow took effect.
        tap(main, "关注")
        waitCard(main, "湖边散步，一张照片")
        waitCard(main, "今天只想说说话")
    }

    @Test
    fun followingFeedHoldsOnlyFollowedAuthorsAndPagesOnScroll() {
        val me = AppHost.signIn()
        val followed = store.addUser("远山")
        val stranger = store.addUser("路人")
        store.follow(me, followed)
        // Twelve posts by the followed user, numbered 1 to 12, against one post by a stranger.
        repeat(12) { store.addPost(followed, "远山的第${it + 1}条") }
        store.addPost(stranger, "路人的动态")
        val main = dynamicTab()
        // The stranger's post shows first in the default feed, before switching to 关注.
        waitCard(main, "路人的动态")
        tap(main, "关注")
        waitCard(main, "远山的第12条")
        // The first page holds 10 cards: the 12th post shows while the 1st does not, so posts 12
        // down to 3 load first.
        assertEquals(10, posts(main).childCount)
        assertNull(card(main, "路人的动态"))

        // Walks up the parents from the posts container to the enclosing PullToRefreshScrollView;
        // first() throws if there is none.
        val scroll = generateSequence(posts(main) as View) { it.parent as? View }.first { it is PullToRefreshScrollView }
        // Scrolling by the container's full height reaches its end, which loads the last 2 posts
        // for a total of 12.
        scroll.scrollTo(0, posts(main).height)
        waitCard(main, "远山的第1条")
        assertEquals(12, posts(main).childCount)
    }

    @Test
    fun likeCountsUpAndDownAndAFailedLikeCountsBack() {
        AppHost.signIn()
        val author = store.addUser("小满")
        val post = store.addPost(author, "点个赞吧")
        val gone = store.addPost(author, "这条会被删掉")
        val main = dynamicTab()
        fun label(copy: String) = card(main, copy)?.findViewById<TextView>(R.id.likeButtonLabel)?.text?.toString()
        waitCard(main, "点个赞吧")
        // The like is tapped only once dynamicController reports it has stopped loading.
        assertTrue(AppHost.waitFor { main.dynamicController?.loading == false })
        card(main, "点个赞吧")!!.findViewById<View>(R.id.likeButton).performClick()
        // Both the store's like count and the card label must reach 1; tapping again below brings
        // both back to 0.
        assertTrue(AppHost.waitFor { store.likeCount(post) == 1 && label("点个赞吧") == "点赞 1" })

        card(main, "点个赞吧")!!.findViewById<View>(R.id.likeButton).performClick()
        assertTrue(AppHost.waitFor { store.likeCount(post) == 0 && label("点个赞吧") == "点赞 0" })

        // A post deleted meanwhile: the server's message shows and the count goes back.
        synchronized(store) { store.posts.remove(gone) }
        // This post was removed from the store under the store's lock, so the like request fails.
        card(main, "这条会被删掉")!!.findViewById<View>(R.id.likeButton).performClick()
        assertTrue(AppHost.waitFor { ShadowToast.getTextOfLatestToast() == "动态不存在或已删除" && label("这条会被删掉") == "点赞 0" })
    }

    @Test
    fun deletingAnOwnPostRemovesIt() {
        val me = AppHost.signIn()
        store.addPost(me, "不想要这条了")
        val main = dynamicTab()
        // Post-actions menu of the user's own post.
        waitCard(main, "不想要这条了").findViewById<View>(R.id.moreButton).performClick()
        tap(main, "删除动态")
        // Deleting asks for confirmation first; only the 删除 tap sends it.
        assertTrue(shows(main, "确认删除动态？"))
        tap(main, "删除")
        // The store must hold no posts for the user, and the card must be gone from the feed.
        assertTrue(AppHost.waitFor { store.postIds(me).isEmpty() && card(main, "不想要这条了") == null })
        assertEquals("动态已删除", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Opens the card's more menu and invokes the click listener of the item titled title directly;
     * first() throws if no item has that title.
     */
    private fun menuChoice(main: MainActivity, copy: String, title: String) {
        waitCard(main, copy).findViewById<View>(R.id.moreButton).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.first { it.title == title }
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
    }

    @Test
    fun reportReduceRecommendRestoreAndBlockOnAnotherUsersPost() {
        val me = AppHost.signIn()
        val author = store.addUser("夜航")
        val post = store.addPost(author, "夜里的航班")
        val main = dynamicTab()

        menuChoice(main, "夜里的航班", "举报")
        // The report option starts SafetyCenterActivity in REPORT mode; the intent is checked here
        // and started on the next line.
        val report = shadowOf(main).nextStartedActivity
        assertEquals(SafetyCenterActivity::class.java.name, report.component!!.className)
        assertEquals("REPORT", report.getStringExtra("mode"))
        // Submitted, it is a report of the post's author.
        val reportScreen = AppHost.start(report)
        tap(reportScreen, "骚扰辱骂")
        tap(reportScreen, "提交举报")
        assertTrue(AppHost.waitFor { shows(reportScreen, "举报已提交") })
        // The submitted report is stored as a "report" record targeting the post's author, not the
        // post.
        assertTrue(store.safetyRecordsOf(me).any { it.kind == "report" && it.targetUserId == author })
        tap(reportScreen, "返回")

        // 减少推荐 hides the post for this user, records it under dismissedPosts and shows a notice
        // with the hidden count, 1 here.
        menuChoice(main, "夜里的航班", "减少推荐")
        assertTrue(AppHost.waitFor { store.dismissedPosts[me]?.contains(post) == true && card(main, "夜里的航班") == null })
        assertTrue(AppHost.waitFor { shows(main, "已减少推荐 1 条动态 · 点击恢复") })
        // Tapping the notice offers to restore them all; confirmed, the post comes back.
        main.findViewById<View>(R.id.dismissedNotice).performClick()
        // 恢复全部 confirms restoring all hidden posts; afterwards the dismissed list is empty and the
        // notice is gone.
        tap(main, "恢复全部")
        assertTrue(AppHost.waitFor { store.dismissedPosts[me].isNullOrEmpty() && card(main, "夜里的航班") != null })
        assertFalse(shows(main, "点击恢复"))

        menuChoice(main, "夜里的航班", "加入黑名单")
        // Blocking needs the 确定拉黑 confirmation before the store records it.
        tap(main, "确定拉黑")
        assertTrue(AppHost.waitFor { ShadowToast.getTextOfLatestToast() == "已加入黑名单" })
        assertTrue(store.isBlockedBy(me, author))
    }

    @Test
    fun authorsAndImagesOpenTheirScreensAndTheViewerStartsOnTheTappedImage() {
        val me = AppHost.signIn()
        val author = store.addUser("木木")
        // Two album photos are added for the author, and their URLs become the post's two images.
        val images = List(2) { store.photos[store.addPhoto(author)]!!.url }
        store.addPost(author, "两张照片", images)
        store.addPost(me, "我自己的")
        val main = dynamicTab()

        waitCard(main, "两张照片").findViewById<View>(R.id.authorButton).performClick()
        val profile = shadowOf(main).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        // The other author's profile gets the author id as a string in person_id.
        assertEquals(author.toString(), profile.getStringExtra("person_id"))
        waitCard(main, "我自己的").findViewById<View>(R.id.authorButton).performClick()
        // The author button on one's own post opens MyProfileActivity instead of
        // UserProfileActivity.
        assertEquals(MyProfileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // The second image (index 1) is tapped, so the viewer opens at 2/2.
        card(main, "两张照片")!!.findViewById<LinearLayout>(R.id.postMediaContainer).getChildAt(1).performClick()
        val viewer = AppHost.follow(main) as DynamicImageViewerActivity
        assertTrue(shows(viewer, "2/2"))
        // A swipe to the right goes back to the first image.
        val image = (viewer.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        // Press at x=100 and release 50 later at x=600: a 500-pixel rightward swipe on the
        // viewer's first child view.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 300f, 0))
        image.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 600f, 300f, 0))
        assertTrue(shows(viewer, "1/2"))
        tap(viewer, "关闭")
        // 关闭 finishes the viewer.
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun publishRefusesAnEmptyPostAndAnUnreadableOrRepeatedPhoto() {
        val me = AppHost.signIn()
        val screen = publishScreen(dynamicTab())
        tap(screen, "发布")
        // An empty post shows an error on the editor and leaves the screen open.
        assertEquals("请输入动态内容", screen.editor.error)
        assertFalse(screen.isFinishing)

        // A missing file is refused with a toast and adds nothing to mediaUris.
        pick(screen, File(AppHost.context.cacheDir, "missing.png"))
        assertEquals("无法读取所选图片，请重新选择", ShadowToast.getTextOfLatestToast())
        assertEquals(0, screen.mediaUris.size)
        val photo = png("twice.png")
        pick(screen, photo)
        // Picking the same file twice keeps a single entry and shows the duplicate toast.
        pick(screen, photo)
        assertEquals("这张照片已在草稿中", ShadowToast.getTextOfLatestToast())
        assertEquals(1, screen.mediaUris.size)

        // The photo is gone by the time it is sent: the upload fails and nothing is published.
        photo.delete()
        // The draft keeps the photo in mediaUris after its file was deleted above, so the upload
        // of image 1 fails.
        screen.editor.setText("带图的动态")
        tap(screen, "发布")
        // Only the toast prefix naming image 1 is checked; orEmpty covers the case where no toast
        // has been shown yet.
        assertTrue(AppHost.waitFor { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("第 1 张图片上传失败") })
        assertTrue(AppHost.viewWithText(AppHost.frontView(screen), "发布") != null) // the button is ready again
        // A failed upload publishes nothing.
        assertTrue(store.postIds(me).isEmpty())
    }
}
