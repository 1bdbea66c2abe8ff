/*
 * Shows and manages the user's profile album as a two-column grid of remote photos, with upload,
 * set-cover and delete actions. startSync fetches the album into the photos list, and every state
 * change funnels through renderPhotos, which rebuilds the whole grid from the shared flags. The
 * syncing, deleting and uploading flags act as mutual guards: an action refuses to start while
 * another is in flight, and each mutating call ends by resyncing through syncIfStarted. A sync
 * cancelled in onStop is marked pending and restarted in onResume.
 */
package com.obdavio.qinghuan.profile

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.bumptech.glide.d_2
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemotePhoto
import databinding.ActivityBinding
import app.feed.ImageLoader
import app.glide.PickedMediaUtils
import app.profile.AlbumClickListener
import app.profile.PhotoItemClickListener
import app.ui.widget.createCardLayout
import app.ui.widget.createStyledTextView
import app.ui.widget.createStyledTextViewDefault
import app.ui.widget.setMarginsDpDefault

class AlbumActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBinding
    val apiClient by lazy { QinghuanApiClient(this) }
    /**
     * Holds the in-flight photos request so onStop can cancel it; startSync pairs each request
     * with the id returned by begin.
     */
    val requestSlot = ApiRequestSlot()
    /**
     * Replaced wholesale on each successful sync, and kept on failure so the grid still shows the
     * last known photos next to the error.
     */
    @JvmField
    val photos = ArrayList<RemotePhoto>()
    @JvmField
    var syncError = ""
    var uploadStatus = ""
    /**
     * Stays false until a sync succeeds, so the add cell, the empty hint and the numeric count
     * stay hidden until the server has answered.
     */
    @JvmField
    var canUpload = false
    @JvmField
    var syncing = false
    @JvmField
    var deleting = false
    @JvmField
    var uploading = false
    /**
     * Set when a sync was cancelled or skipped while the activity was not started; onResume
     * consumes it by calling startSync, which clears it.
     */
    private var loadPendingOnResume = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.rootView)

        binding.backButton.setOnClickListener { finish() }
        binding.backButton.setOnClickListener(AlbumClickListener(this, 0))
        binding.titleView.text = "个人主页"
        binding.manageLabel.text = "相册管理"
        binding.countView.visibility = View.VISIBLE
        binding.countView.setClickable(false)
        binding.countView.setFocusable(false)
        renderPhotos()
        startSync()
    }

    override fun onResume() {
        super.onResume()
        if (loadPendingOnResume) {
            startSync()
        }
    }

    override fun onStop() {
        // A true result means a sync was cut off, so syncing is cleared here; otherwise the
        // startSync guard would block every later sync.
        if (requestSlot.cancel()) {
            syncing = false
            loadPendingOnResume = true
        }
        super.onStop()
    }

    /**
     * Truncates toward zero, so at density 2.75 a value of 5 gives 13 px.
     */
    fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun startSync() {
        // Ignoring the call while uploading keeps a sync from replacing the list before
        // registerPhotos has finished; the registration callback resyncs afterwards.
        if (syncing || uploading) return
        loadPendingOnResume = false
        syncing = true
        // Renders once before the request so the status message appears right away; the callback
        // renders again with the result.
        renderPhotos()
        val requestId = requestSlot.begin()
        val request = apiClient.photos(
            page = 1,
            limit = DEFAULT_ALBUM_LIMIT,
        ) { result ->
            when (result) {
                is ApiResult.Success -> {
                    canUpload = result.value.total < MAX_PROFILE_PHOTOS
                    photos.clear()
                    photos.addAll(result.value.photos)
                    // Clearing the error only on success lets the retry message stay visible until
                    // a sync actually works.
                    syncError = ""
                }
                is ApiResult.Failure -> syncError = result.error.userMessage
            }
            syncing = false
            renderPhotos()
        }
        requestSlot.attach(requestId, request)
    }

    fun syncIfStarted() {
        // Avoids starting a request that onStop would cancel, or that would finish against a
        // hidden screen; otherwise the sync is deferred to onResume.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // An older in-flight sync may predate the change, so it is replaced by a fresh one.
            if (requestSlot.cancel()) syncing = false
            startSync()
        } else {
            loadPendingOnResume = true
        }
    }

    fun renderPhotos() {
        // Any running operation disables retry, the add cell and the per-photo actions, so only
        // one server call changes the album at a time.
        val busy = syncing || deleting || uploading
        binding.countView.text = if (canUpload || photos.isNotEmpty()) "${photos.size}/${MAX_PROFILE_PHOTOS}" else "—/$MAX_PROFILE_PHOTOS"
        val content = binding.listContainer as LinearLayout
        content.removeAllViews()
        // Only one status message is shown, in priority order: upload progress, then sync error,
        // then first-load progress. Syncing with photos already present shows no message, so the
        // old grid stays.
        if (uploading) {
            content.addView(createMessageView(uploadStatus.ifBlank { "正在上传照片…" }, clickable = false))
        } else if (syncError.isNotBlank()) {
            content.addView(createMessageView("相册同步失败\n$syncError\n点击重试", clickable = !busy))
        } else if (syncing && photos.isEmpty()) {
            content.addView(createMessageView("正在同步相册…", clickable = false))
        }
        // The empty hint needs a completed sync; without the syncing check it would flash during a
        // refresh before the photos arrive.
        if (photos.isEmpty() && canUpload && !syncing) {
            content.addView(createStyledTextViewDefault(this, "还没有上传照片\n从清欢相册选择器添加本人真实生活照片。", 14f, "#817883", Gravity.CENTER, 16).apply {
                minHeight = dpToPx(148)
            })
        }
        // The cell after the last photo holds the upload button while more photos fit.
        val localAddCount = if (canUpload && photos.size.coerceAtLeast(0) < MAX_PROFILE_PHOTOS && !busy) 1 else 0
        val totalCells = photos.size + localAddCount
        // Ceiling division over 2 columns. For 3 photos plus the add cell, 4 cells give (4+1)/2 =
        // 2 rows. For 9 photos with no add cell, (9+1)/2 = 5 rows, and the last row pads with a
        // blank spacer.
        val rows = (totalCells + REQUIRED_ALBUM_COLUMNS - 1) / REQUIRED_ALBUM_COLUMNS
        // Runs across both loops so each cell maps to one photo index, then the add cell at index
        // photos.size, then spacers.
        var cellIndex = 0
        repeat(rows) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
            }
            repeat(REQUIRED_ALBUM_COLUMNS) {
                if (cellIndex < photos.size) {
                    val photo = photos[cellIndex]
                    val card = createCardLayout(7, this)
                    val media = FrameLayout(this)
                    val image = ImageView(this)
                    ImageLoader.loadRemoteImage(this, image, photo.imageUrl, R.drawable.remote_photo_placeholder)
                    image.scaleType = ImageView.ScaleType.CENTER_CROP
                    image.contentDescription = buildString {
                        append("个人相册照片，")
                        append(d_2.reviewStatusText(photo.reviewStatus))
                        if (photo.isCover) append("，当前封面")
                    }
                    image.setOnClickListener { openPhotoReview(photo) }
                    media.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    if (photo.isCover) {
                        media.addView(
                            createStyledTextView(this, "封面", 11f, "#FFFFFF", bold = true, gravity = Gravity.CENTER).apply {
                                setBackgroundResource(R.drawable.encounter_greet_background)
                            },
                            FrameLayout.LayoutParams(dpToPx(52), dpToPx(32), Gravity.TOP or Gravity.START),
                        )
                    }
                    media.addView(
                        createStyledTextView(
                            this,
                            d_2.reviewStatusText(photo.reviewStatus),
                            10f,
                            "#FFFFFF",
                            bold = true,
                            gravity = Gravity.CENTER,
                        ).apply { setBackgroundResource(R.drawable.user_profile_header_button) },
                        FrameLayout.LayoutParams(dpToPx(58), dpToPx(32), Gravity.TOP or Gravity.END),
                    )
                    card.addView(media, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(150)))

                    val actions = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                    }
                    val approved = photo.reviewStatus == "approved"
                    val cover = photo.isCover
                    // Only an approved photo that is not already the cover can be promoted, and
                    // only while no delete, cover change or upload is running.
                    val setCoverEnabled = approved && !cover && !deleting && !uploading
                    actions.addView(
                        createStyledTextViewDefault(
                            this,
                            if (cover) "当前封面" else if (approved) "设为封面" else d_2.reviewStatusText(photo.reviewStatus),
                            12f,
                            if (setCoverEnabled) "#3978C9" else "#817883",
                            Gravity.CENTER,
                            16,
                        ).apply {
                            minHeight = dpToPx(44)
                            isEnabled = setCoverEnabled
                            isClickable = setCoverEnabled
                            isFocusable = setCoverEnabled
                            if (setCoverEnabled) setOnClickListener { setPrimary(photo) }
                            if (setCoverEnabled) setOnClickListener(PhotoItemClickListener(this@AlbumActivity, photo, 1))
                        },
                        LinearLayout.LayoutParams(0, dpToPx(44), 1f),
                    )
                    actions.addView(
                        createStyledTextViewDefault(this, "删除", 12f, "#D92F79", Gravity.CENTER, 16).apply {
                            minHeight = dpToPx(44)
                            val deleteEnabled = !deleting && !uploading
                            isEnabled = deleteEnabled
                            isClickable = deleteEnabled
                            isFocusable = deleteEnabled
                            if (isEnabled) setOnClickListener { deletePhoto(photo) }
                            if (isEnabled) setOnClickListener(PhotoItemClickListener(this@AlbumActivity, photo, 2))
                        },
                        LinearLayout.LayoutParams(0, dpToPx(44), 1f),
                    )
                    card.addView(actions)
                    row.addView(card, createCellParams())
                } else if (cellIndex == photos.size && localAddCount == 1) {
                    row.addView(
                        TextView(this).apply {
                            text = "+\n上传照片"
                            textSize = 15f
                            setTextColor(Color.parseColor("#D92F79"))
                            gravity = Gravity.CENTER
                            setTypeface(typeface, android.graphics.Typeface.BOLD)
                            minHeight = dpToPx(208)
                            setBackgroundResource(R.drawable.profile_quick_background)
                            // The remaining count is clamped at zero, so it never goes negative
                            // even if the server returns more than 9 photos.
                            contentDescription = "从清欢相册选择器选择照片，还可上传 ${(MAX_PROFILE_PHOTOS - photos.size.coerceAtLeast(0)).coerceAtLeast(0)} 张"
                            isClickable = true
                            isFocusable = true
                            setOnClickListener { pickPhotos() }
                            setOnClickListener(AlbumClickListener(this@AlbumActivity, 1))
                        },
                        createCellParams(),
                    )
                } else {
                    // The spacer takes a cell's weight, so a lone photo in the last row keeps half
                    // width instead of stretching.
                    row.addView(View(this), createCellParams())
                }
                cellIndex++
            }
            content.addView(
                row,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dpToPx(10)
                },
            )
        }

        content.addView(
            createCardLayout(14, this).apply {
                addView(
                    createStyledTextViewDefault(
                        this@AlbumActivity,
                        "✓ 上传本人真实、清晰的生活照片。待审照片仅本人可见，通过后才会展示给其他用户。",
                        12f,
                        "#4D82C9",
                        0,
                        48,
                    ),
                )
                setMarginsDpDefault(14, 0, 4)
            },
        )
    }

    /**
     * Messages are clickable only when asked; the retry message passes !busy, so tapping it while
     * another call runs does nothing.
     */
    fun createMessageView(message: String, clickable: Boolean): TextView {
        return createStyledTextViewDefault(this, message, 13f, "#817883", Gravity.CENTER, 16).apply {
            minHeight = dpToPx(96)
            if (clickable) {
                isClickable = true
                isFocusable = true
                setOnClickListener { startSync() }
                setOnClickListener(AlbumClickListener(this@AlbumActivity, 2))
            }
        }
    }

    private fun pickPhotos() {
        PickedMediaUtils.launchPickerWithPermission(this, MAX_PROFILE_PHOTOS - photos.size) { uris: List<Uri> ->
            if (uris.isEmpty()) return@launchPickerWithPermission
            // Set before uploadPhotos runs, so renderPhotos shows upload progress and startSync
            // refuses to run until registration finishes.
            uploading = true
            syncError = ""
            uploadPhotos(uris)
        }
    }

    /**
     * Uploads the picked files one at a time. Each upload callback calls this method again with
     * index + 1, and registerIds is the same list passed along the chain to collect server image
     * ids. For example, with 3 files where the second fails, the run ends with 2 ids and
     * failedCount 1. After the last file, all ids are registered in one call.
     */
    fun uploadPhotos(uris: List<Uri>, index: Int = 0, registerIds: ArrayList<String> = ArrayList(), failedCount: Int = 0) {
        if (index >= uris.size) {
            // When every file failed, nothing is registered and the temporary picked files are
            // deleted here, because the register callback that would delete them never runs.
            if (registerIds.isEmpty()) {
                uris.forEach { PickedMediaUtils.deletePickedFile(this, it) }
                uploading = false
                uploadStatus = ""
                syncError = "所选照片均上传失败，请检查网络后重试"
                renderPhotos()
                return
            }
            uploadStatus = "正在登记 ${registerIds.size} 张照片…"
            renderPhotos()
            apiClient.registerPhotos(registerIds) { result ->
                uris.forEach { PickedMediaUtils.deletePickedFile(this, it) }
                uploading = false
                uploadStatus = ""
                if (result is ApiResult.Failure) syncError = result.error.userMessage
                renderPhotos()
                // Resyncs after registration so the new pending photos appear; if the activity is
                // stopped, the sync waits for onResume.
                syncIfStarted()
            }
            return
        }
        uploadStatus = "正在上传 ${index + 1}/${uris.size}…"
        renderPhotos()
        apiClient.uploadImage(uris[index]) { result ->
            var failed = failedCount
            when (result) {
                is ApiResult.Success -> {
                    // A successful response with a blank url (the image's id to register) is counted as a
                    // failure, since there is nothing to register.
                    val imageId = result.value.url.takeIf(String::isNotBlank)
                    if (imageId != null) registerIds.add(imageId) else failed++
                }
                is ApiResult.Failure -> {
                    // Each failed upload overwrites syncError, so only the last failure's message
                    // is kept.
                    syncError = result.error.userMessage
                    failed++
                }
            }
            uploadPhotos(uris, index + 1, registerIds, failed)
        }
    }

    private fun setPrimary(photo: RemotePhoto) {
        if (deleting || uploading) return
        // Reuses the deleting flag as the busy marker, which also disables delete, set-cover and
        // the add cell until the server answers.
        deleting = true
        syncError = ""
        renderPhotos()
        apiClient.setPrimaryPhoto(photo.id) { result ->
            deleting = false
            if (result is ApiResult.Failure) syncError = result.error.userMessage
            renderPhotos()
            // The cover change is not applied locally; the resync brings back the updated isCover
            // flags.
            syncIfStarted()
        }
    }

    private fun deletePhoto(photo: RemotePhoto) {
        if (deleting || uploading) return
        deleting = true
        syncError = ""
        renderPhotos()
        // The photo stays in the list until the resync after this callback removes it.
        apiClient.deletePhoto(photo.id) { result ->
            deleting = false
            if (result is ApiResult.Failure) syncError = result.error.userMessage
            renderPhotos()
            syncIfStarted()
        }
    }

    private fun openPhotoReview(photo: RemotePhoto) {
        val intent = Intent(this, PhotoReviewActivity::class.java).apply {
            putExtra("photoId", photo.id)
            putExtra("imageUrl", photo.imageUrl)
            // Sends the same status label used on the card, not the raw reviewStatus value.
            putExtra("status", d_2.reviewStatusText(photo.reviewStatus))
            putExtra("isCover", photo.isCover)
            putExtra("contentDescription", "个人相册照片，${d_2.reviewStatusText(photo.reviewStatus)}")
        }
        startActivity(intent)
    }

    fun createCellParams(): LinearLayout.LayoutParams {
        // Zero width with weight 1 splits each row evenly between the two columns. The 5dp start
        // and end margins give a 10dp gap between neighbouring cells.
        return LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dpToPx(5)
            marginEnd = dpToPx(5)
        }
    }

    companion object {
        const val DEFAULT_STATE = 0
        const val REQUIRED_ALBUM_COLUMNS = 2
        const val MAX_PROFILE_PHOTOS = 9
        /**
         * The limit equals the album maximum, so the single page-1 request fetches the whole
         * album.
         */
        const val DEFAULT_ALBUM_LIMIT = MAX_PROFILE_PHOTOS
    }
}
