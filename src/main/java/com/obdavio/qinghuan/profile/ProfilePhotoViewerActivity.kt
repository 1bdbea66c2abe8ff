/*
 * Shows one user's album photos full screen, one at a time, with previous and next paging and a
 * like button. onCreate builds the whole view tree in code and then starts loadPhotos. Loads and
 * likes report back through QinghuanApiClient callbacks, which update the shared photos list,
 * currentIndex and the loading, busy and errorMessage flags and then call refreshUi. refreshUi
 * works out every widget's text, visibility and enabled state from those fields alone. Loads go
 * through requestSlot so a rejected response changes nothing, and onStop and onResume work
 * together to restart a load that stopping cut short.
 */
package com.obdavio.qinghuan.profile

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import sollatix.PersonCache
import app.auth.AuthSessionStore
import app.profile.ActionClickListener
import app.feed.ImageLoader
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.PhotoLikeResult
import com.obdavio.qinghuan.network.PhotoPage
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.QinghuanApiException
import com.obdavio.qinghuan.network.RemotePhoto

class ProfilePhotoViewerActivity : AppCompatActivity() {
    /**
     * Required extra; a blank value makes onCreate finish before any view is built or any request
     * is made.
     */
    private lateinit var userId: String
    /**
     * Optional photo to open on; it is matched against ids after each successful load, with the
     * first photo as the fallback.
     */
    var photoId: String = ""
    @JvmField
    val photos = ArrayList<RemotePhoto>()
    @JvmField
    var currentIndex: Int = 0
    /**
     * True while a photo load is in flight; it blocks paging, liking and a second load.
     */
    var loading: Boolean = false
    @JvmField
    var busy: Boolean = false
    /**
     * Set only by onStop when it cancels a load, and cleared again by onResume or by any new load.
     */
    private var reloadOnResume: Boolean = false
    var errorMessage: String = ""

    val apiClient: QinghuanApiClient by lazy {
        QinghuanApiClient.fromAssets(this)
    }
    /**
     * Tracks the current load: begin hands out a ticket, attach binds the call to it, and a
     * callback drops its result when complete(ticket) returns false.
     */
    val requestSlot = ApiRequestSlot()

    private lateinit var root: FrameLayout
    private lateinit var image: ImageView
    private lateinit var status: TextView
    private lateinit var counter: TextView
    private lateinit var previous: TextView
    private lateinit var next: TextView
    private lateinit var like: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userId = intent.getStringExtra("user_id").orEmpty()
        photoId = intent.getStringExtra("photo_id").orEmpty()
        if (userId.isBlank()) {
            finish()
            return
        }

        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        // Views added to root later are drawn above earlier ones, so the top and bottom bars
        // overlay the full-screen image and the status text.
        root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            fitsSystemWindows = true
        }
        image = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.BLACK)
            contentDescription = "用户相册大图"
        }
        root.addView(
            image,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // Shown only when there is no photo to display; it carries the loading, error or empty
        // message.
        status = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 14f
            minHeight = dpToPx(160)
        }
        root.addView(
            status,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ).apply {
                leftMargin = dpToPx(28)
                rightMargin = dpToPx(28)
            }
        )

        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8))
                addView(
                    ImageView(this@ProfilePhotoViewerActivity).apply {
                        setBackgroundResource(R.drawable.qinghuan_back_button)
                        contentDescription = "返回用户资料"
                        setOnClickListener { finish() }
                    },
                    LinearLayout.LayoutParams(dpToPx(48), dpToPx(48))
                )
                addView(
                    TextView(this@ProfilePhotoViewerActivity).apply {
                        // The name is read once, at build time, and a fixed label is used when
                        // PersonCache has no entry for userId.
                        val name = PersonCache.getPerson(userId)?.displayName ?: "清欢用户"
                        text = "${name}的相册"
                        gravity = Gravity.CENTER
                        setTextColor(Color.WHITE)
                        textSize = 16f
                        setTypeface(typeface, Typeface.BOLD)
                    },
                    LinearLayout.LayoutParams(0, dpToPx(52), 1f)
                )
                counter = TextView(this@ProfilePhotoViewerActivity).apply {
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                    textSize = 13f
                    setBackgroundResource(R.drawable.user_profile_header_button)
                }
                addView(counter, LinearLayout.LayoutParams(dpToPx(58), dpToPx(44)))
            },
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(68),
                Gravity.TOP
            )
        )

        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(18))
                previous = createButton("上一张") { shiftIndex(-1) }
                like = createButton("喜欢") { toggleLike() }
                next = createButton("下一张") { shiftIndex(1) }
                addView(previous, LinearLayout.LayoutParams(0, dpToPx(52), 1f).apply {
                    marginEnd = dpToPx(5)
                })
                addView(like, LinearLayout.LayoutParams(0, dpToPx(52), 1.2f).apply {
                    marginStart = dpToPx(5)
                    marginEnd = dpToPx(5)
                })
                addView(next, LinearLayout.LayoutParams(0, dpToPx(52), 1f).apply {
                    marginStart = dpToPx(5)
                })
            },
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(88),
                Gravity.BOTTOM
            )
        )

        setContentView(root)
        // The first refreshUi shows the empty state with paging disabled; loadPhotos then switches
        // it to the loading text.
        refreshUi()
        loadPhotos()
    }

    fun loadPhotos() {
        // A load already running or a pending like makes this return without sending a request.
        if (loading || busy) return
        // Clears any pending resume reload, so a manual retry is not followed by a second load on
        // the next resume.
        reloadOnResume = false
        loading = true
        errorMessage = ""
        refreshUi()
        val ticket = requestSlot.begin()
        val call = apiClient.photos(
            userId,
            1,
            50,
            object : QinghuanApiClient.Callback<PhotoPage> {
                override fun onSuccess(value: PhotoPage) {
                    // A response whose ticket complete rejects is dropped without touching any
                    // field.
                    if (!requestSlot.complete(ticket)) return
                    loading = false
                    photos.clear()
                    photos += value.photos
                    // For example, with photos [a, b, c] and photoId "b", indexOfFirst gives 1; an
                    // id that is not found gives -1, which takeIf turns into null, so the viewer
                    // opens on 0.
                    currentIndex = if (photoId.isBlank()) {
                        0
                    } else {
                        photos.indexOfFirst { it.id == photoId }.takeIf { it >= 0 } ?: 0
                    }
                    refreshUi()
                }

                override fun onFailure(error: QinghuanApiException) {
                    if (!requestSlot.complete(ticket)) return
                    loading = false
                    // refreshUi shows this message and makes the status text tappable to retry;
                    // the fallback text covers exceptions with no message.
                    errorMessage = error.message ?: "请稍后重试"
                    refreshUi()
                }
            }
        )
        // The call is attached to the ticket after it has been created, so a later cancel can
        // reach it.
        requestSlot.attach(ticket, call)
    }

    fun shiftIndex(step: Int) {
        val next = currentIndex + step
        // With three photos at index 2, a step of 1 gives 3, which is outside 0..2, so nothing
        // changes; every step is also ignored while loading or busy.
        if (next !in photos.indices || loading || busy) return
        currentIndex = next
        refreshUi()
    }

    private fun toggleLike() {
        // An empty list or an out-of-range index leaves nothing to like.
        val photo = photos.getOrNull(currentIndex) ?: return
        // An already liked photo is not sent again, and busy stops a second tap while a request is
        // pending.
        if (photo.liked || busy) return
        busy = true
        refreshUi()
        apiClient.likePhoto(photoId = photo.id).enqueue(object : QinghuanApiClient.Callback<PhotoLikeResult> {
            override fun onSuccess(value: PhotoLikeResult) {
                busy = false
                if (value.liked) {
                    // The count is raised locally rather than fetched again, for example 4 becomes
                    // 5; if the server answers liked = false, the photo is left unchanged.
                    photos[currentIndex] = photo.copy(liked = true, likeCount = photo.likeCount + 1)
                    Toast.makeText(this@ProfilePhotoViewerActivity, "已发送喜欢", Toast.LENGTH_SHORT).show()
                }
                refreshUi()
            }

            override fun onFailure(error: QinghuanApiException) {
                // busy is cleared on failure too, so the paging and like buttons become enabled
                // again.
                busy = false
                refreshUi()
                Toast.makeText(this@ProfilePhotoViewerActivity, error.message ?: "喜欢失败", Toast.LENGTH_LONG).show()
            }
        })
    }

    fun refreshUi() {
        val photo = photos.getOrNull(currentIndex)
        // INVISIBLE keeps the image's layout slot while the status text covers the empty, loading
        // or error case.
        status.visibility = if (photo == null) View.VISIBLE else View.GONE
        image.visibility = if (photo == null) View.INVISIBLE else View.VISIBLE
        // Loading wins over an error, and the empty text appears only when neither applies.
        status.text = when {
            loading -> "正在同步相册…"
            errorMessage.isNotBlank() -> "相册加载失败\n${errorMessage}\n点击重试"
            else -> "暂无已审核照片"
        }
        // The status text doubles as a retry button after a failed load.
        val retryAvailable = !loading && errorMessage.isNotBlank()
        status.setOnClickListener(if (retryAvailable) View.OnClickListener { loadPhotos() } else null)
        status.isClickable = retryAvailable
        status.isFocusable = retryAvailable

        if (photo != null) {
            ImageLoader.loadRemoteImage(this, image, photo.imageUrl, R.drawable.remote_photo_placeholder, "album", "")
            image.contentDescription =
                "${PersonCache.getPerson(userId)?.displayName ?: "用户"}的相册照片 ${currentIndex + 1}/${photos.size}"
        } else {
            image.setImageDrawable(null)
        }

        // For example, the second of five photos shows 2/5.
        counter.text = if (photo == null) "—/—" else "${currentIndex + 1}/${photos.size}"
        previous.isEnabled = photo != null && currentIndex > 0 && !loading && !busy
        // With five photos lastIndex is 4, so next is disabled on the fifth photo.
        next.isEnabled = photo != null && currentIndex < photos.lastIndex && !loading && !busy
        previous.alpha = if (previous.isEnabled) 1f else 0.45f
        next.alpha = if (next.isEnabled) 1f else 0.45f

        // Users cannot like their own photos.
        val currentUserId = AuthSessionStore(this).loadSession()?.user?.id?.toString()
        // Without a session the id is null, which never equals the non-blank userId, so the like
        // button stays visible.
        val ownVisitorView = currentUserId == userId
        like.visibility = if (ownVisitorView) View.GONE else View.VISIBLE
        like.text = when {
            photo == null -> "♡  喜欢"
            photo.liked -> "♥  ${photo.likeCount} · 已喜欢"
            else -> "♡  ${photo.likeCount} · 喜欢"
        }
        // Enabled only on an unliked photo while no load or like is pending.
        like.isEnabled = photo != null && !photo.liked && !loading && !busy
        like.alpha = if (like.isEnabled) 1f else 0.55f
        like.setTextColor(Color.WHITE)
        like.setBackgroundResource(
            if (photo?.liked == true) R.drawable.encounter_greet_background
            else R.drawable.user_profile_header_button
        )
    }

    /**
     * Builds one bottom-bar button; only the label and the click action differ among the three
     * buttons.
     */
    private fun createButton(label: String, action: () -> Unit): TextView =
        TextView(this).apply {
            text = label
            gravity = Gravity.CENTER
            textSize = 13f
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(R.drawable.user_profile_header_button)
            setOnClickListener { action() }
            setOnClickListener(ActionClickListener(this, action, 0))
        }

    /**
     * For example, 48 dp at density 2.75 gives 132 px; any fraction is truncated.
     */
    private fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        // Cancels any load still held by requestSlot before the activity goes away.
        requestSlot.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before loadPhotos runs, so a resume only ever triggers one reload.
        if (reloadOnResume) {
            reloadOnResume = false
            loadPhotos()
        }
    }

    override fun onStop() {
        // A load cancelled while stopped is restarted on the next resume.
        if (requestSlot.cancel()) {
            // loading is reset because loadPhotos returns early while it is true; without this,
            // the reload on the next resume would never start.
            loading = false
            reloadOnResume = true
        }
        super.onStop()
    }

    companion object {
        const val PLACEHOLDER_INT = 0
    }
}
