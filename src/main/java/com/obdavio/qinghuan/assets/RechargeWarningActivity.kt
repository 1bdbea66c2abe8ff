/*
 * Shows an identity-card upload screen for a recharge warning review. It first loads the review
 * status, then rebuilds a single content container as a loading, error, pending, approved or
 * upload view. Photos come from the system picker or the camera, and cameraSide records which card
 * side the next result belongs to. Submitting copies both images into app storage on a background
 * thread, uploads the front and then the back, and finally submits both server-returned MD5
 * values. Every network callback switches to the UI thread before it touches any field, and
 * renderContent redraws from those fields after each change.
 */
package com.obdavio.qinghuan.assets

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.glide.PickedMediaUtils
import app.ui.widget.createCardLayout
import app.ui.widget.createGreetButton
import app.ui.widget.createStyledTextViewDefault
import app.ui.widget.setMarginsDp
import app.ui.widget.setMarginsDpDefault
import app.callback3.CameraPermissionAction
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.onFailure
import com.obdavio.qinghuan.network.onSuccess
import com.obdavio.qinghuan.network.RechargeWarningStatus
import databinding.ActivityBinding
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

class RechargeWarningActivity : AppCompatActivity() {

    /**
     * Created on first access, which is the loadStatus call made at the end of onCreate.
     */
    val apiClient by lazy {
        app.callback3.RechargeWarningAction(this, 0)() as QinghuanApiClient
    }
    /**
     * Runs only the file-copy step of submit off the main thread; with a single thread, queued
     * tasks run one after another rather than in parallel.
     */
    val executor = Executors.newSingleThreadExecutor()
    /**
     * The camera contract only reports whether it wrote the image, so the target URI is kept in
     * cameraUri before launch. A cancelled shot leaves the current photo unchanged.
     */
    private val takePictureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) cameraUri?.let { onPhotoSelected(cameraSide, it) }
    }
    /**
     * The picker returns null when the user backs out, and then nothing changes. Both launchers
     * are registered as fields, because registration must happen before the activity starts.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onPhotoSelected(cameraSide, uri)
    }
    private lateinit var binding: ActivityBinding
    /**
     * Stays null until a load succeeds; with a null status, renderContent falls through to the
     * upload form.
     */
    var status: RechargeWarningStatus? = null
    var isLoading = true
    /**
     * A non-blank value takes priority over status in renderContent, so a failed reload shows the
     * error card even if an older status is held.
     */
    var errorMessage = ""
    /**
     * Read from the launching intent. While it is blank the button asks the user to read the risk
     * notice first, and tapping it shows that notice, whose confirmation sets it.
     */
    var confirmationId = ""
    var frontUri: Uri? = null
    var backUri: Uri? = null
    /**
     * Client document IDs are reused when the same photo is uploaded again, and reset to null in
     * onPhotoSelected when the photo changes.
     */
    var frontDocumentId: String? = null
    var backDocumentId: String? = null
    var cameraUri: Uri? = null
    /**
     * Holds "front" or "back" and is set by both row buttons before launching. onPhotoSelected
     * treats any value other than "front" as the back side.
     */
    var cameraSide = ""
    var isSubmitting = false
    /**
     * Set from the submit response and read only by createButton.
     */
    var isLocked = false
    /**
     * The submission nonce survives a failed submitWarning so that a retry reuses it. It is
     * cleared on success, on upload failure and whenever a photo changes.
     */
    var submissionId: String? = null
    var unusedText: String? = null
    var note = ""
    var remark = ""
    val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        app.callback3.RechargeWarningPermissionCallback(this, 1).onActivityResult(granted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps screenshots and insecure displays from capturing the ID images shown
        // here.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Removes copies and camera files left over from an earlier session before anything new is
        // picked.
        File(filesDir, "recharge_warning_documents").listFiles()?.forEach { it.delete() }
        File(cacheDir, "recharge-warning-camera").listFiles()?.forEach { it.delete() }
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        confirmationId = intent.getStringExtra("confirmation_id").orEmpty()
        binding.backButton.setOnClickListener { finish() }
        binding.backButton.setOnClickListener { app.callback3.RechargeWarningAction(this, 2)() }
        binding.titleText.text = "充值安全审核"
        binding.subtitleText.text = "充值预警审核"
        binding.actionButton.visibility = View.GONE
        // isLoading starts as true, so this first pass shows the loading card.
        renderContent()
        loadStatus()
    }

    override fun onDestroy() {
        executor.shutdownNow()
        frontUri?.let { PickedMediaUtils.deletePickedFile(this, it) }
        backUri?.let { PickedMediaUtils.deletePickedFile(this, it) }
        // On a configuration change such as rotation both directories are kept; on a real destroy
        // their files are deleted.
        if (!isChangingConfigurations) File(filesDir, "recharge_warning_documents").listFiles()?.forEach { it.delete() }
        if (!isChangingConfigurations) File(cacheDir, "recharge-warning-camera").listFiles()?.forEach { it.delete() }
        super.onDestroy()
    }

    /**
     * Resets the error and shows the loading card before the request. The callback may arrive off
     * the main thread, so state changes go through runOnUiThread. A failure leaves status as it
     * was, but the error card hides it.
     */
    fun loadStatus() {
        isLoading = true
        errorMessage = ""
        renderContent()
        apiClient.rechargeWarningStatus { result ->
            runOnUiThread {
                isLoading = false
                result.onSuccess { loaded ->
                    status = loaded
                }.onFailure { error ->
                    errorMessage = error.message ?: error.toString()
                }
                renderContent()
            }
        }
    }

    /**
     * Clears and rebuilds the container each time. The order of the when branches sets priority:
     * loading, then error, then pending, then approved, then the upload form. For example, a
     * status with a rejected current application shows the rejection card above the form.
     */
    fun renderContent() {
        binding.contentContainer.removeAllViews()
        when {
            isLoading -> binding.contentContainer.addView(createInfoCard("正在核验审核状态", "请稍候…", null, null))
            errorMessage.isNotBlank() -> binding.contentContainer.addView(
                createInfoCard("审核状态加载失败", errorMessage, "重新加载", ::loadStatus),
            )
            status?.status == "pending" -> binding.contentContainer.addView(
                createInfoCard(
                    "充值预警审核中",
                    "身份证资料已提交，请等待后台审核。审核完成前暂时不能进行金币充值。",
                    null,
                    null,
                ),
            )
            status?.status == "approved" -> binding.contentContainer.addView(
                createInfoCard("审核已通过", "充值预警审核已通过，可以返回钱包继续充值。", "返回钱包") { finish() },
            )
            else -> {
                // A rejection card appears only when the current application's status is
                // "rejected"; its button shows the risk notice again to confirm it anew.
                val rejected = status?.currentApplication?.takeIf { it.status == "rejected" }
                if (rejected != null) {
                    binding.contentContainer.addView(
                        createInfoCard(
                            "上次审核未通过",
                            rejected.rejectionReason,
                            "重新阅读并确认",
                        ) { app.callback3.RechargeWarningAction(this, 3)() },
                    )
                }
                if (confirmationId.isNotBlank() && !isSubmitting) Unit
                binding.contentContainer.addView(
                    createCardLayout(14, this).apply {
                        addView(createStyledTextViewDefault(this@RechargeWarningActivity, "上传身份证正反面", 20f, style = 0))
                        addView(createStyledTextViewDefault(this@RechargeWarningActivity, "请选择完整、清晰、无遮挡的证件照片。照片仅用于本次充值预警审核。", 13f, "#756B78").apply {
                            setPadding(0, dp(7), 0, dp(14))
                        })
                        // The rows receive the current URIs, so their previews and button labels
                        // reflect what has already been chosen.
                        addView(createPhotoRow("身份证人像面", "front", frontUri))
                        addView(createPhotoRow("身份证国徽面", "back", backUri).apply { setMarginsDpDefault(14) })
                    }.apply { setMarginsDpDefault(12) },
                )
                // The label checks submitting first and the missing confirmation second. The tap goes
                // to RechargeWarningAction 4: the risk notice while the confirmation is blank, else the upload.
                binding.contentContainer.addView(
                    createGreetButton(
                        this,
                        when {
                            isSubmitting -> "正在安全提交…"
                            confirmationId.isBlank() -> "请先阅读并确认风险告知"
                            else -> "提交后台审核"
                        },
                    ) { submit() }.apply {
                        // The button is disabled and dimmed only while a submission is in
                        // progress.
                        isEnabled = !isSubmitting
                        alpha = if (isEnabled) 1f else 0.55f
                        setMarginsDp(18, 36)
                        setOnClickListener { app.callback3.RechargeWarningAction(this@RechargeWarningActivity, 4).invoke() }
                    },
                )
            }
        }
    }

    /**
     * Builds a label, a 136×92 dp preview and a column with gallery and camera buttons. The
     * placeholder image is set first, and setImageURI replaces it when a URI exists.
     */
    private fun createPhotoRow(label: String, side: String, uri: Uri?): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(createStyledTextViewDefault(this@RechargeWarningActivity, label, 16f, style = 0))
            val rowContent = LinearLayout(this@RechargeWarningActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val preview = ImageView(this@RechargeWarningActivity).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setBackgroundResource(R.drawable.invitation_rule_background)
                    setImageResource(
                        if (uri == null) R.drawable.ic_ph_image_gray
                        else R.drawable.remote_photo_placeholder,
                    )
                    if (uri != null) setImageURI(uri)
                    // The content description adds a selected or not-selected suffix for
                    // accessibility services.
                    contentDescription = "$label${if (uri == null) " 尚未选择" else " 已选择"}"
                }
                addView(preview, LinearLayout.LayoutParams(dp(136), dp(92)))
                addView(LinearLayout(this@RechargeWarningActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    // cameraSide is set before launching, so the shared result callback knows
                    // which side to update.
                    addView(createButton(if (uri == null) "从相册上传" else "重新选择") {
                        cameraSide = side
                        pickImageLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }.apply { setOnClickListener { CameraPermissionAction(this@RechargeWarningActivity, side, 0)() } })
                    val photoButton = createButton("拍照") {
                        cameraSide = side
                        launchCamera(side)
                    }.apply { setMarginsDpDefault(8); setOnClickListener { CameraPermissionAction(this@RechargeWarningActivity, side, 1)() } }
                    addView(photoButton)
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = dp(14)
                })
            }
            addView(rowContent, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) })
        }
    }

    /**
     * Each shot gets a UUID file name, so a new capture never overwrites a file already in use for
     * either side. getUriForFile throws if the authority or path is not configured for a
     * FileProvider.
     */
    fun launchCamera(side: String) {
        val directory = File(cacheDir, "recharge-warning-camera").apply { mkdirs() }
        val uri = FileProvider.getUriForFile(
            this,
            "com.obdavio.qinghuan.fileprovider",
            File(directory, "$side-${UUID.randomUUID()}.jpg"),
        )
        cameraUri = uri
        takePictureLauncher.launch(requireNotNull(uri))
    }

    /**
     * Replaces the URI for the chosen side and deletes the previous picked file only if it
     * differs. Because the content changed, the document ID and nonce are reset and the next
     * submit uses fresh IDs.
     */
    fun onPhotoSelected(side: String, uri: Uri) {
        if (side == "front") {
            frontUri?.takeIf { it != uri }?.let { PickedMediaUtils.deletePickedFile(this, it) }
            frontUri = uri
            frontDocumentId = null
        } else {
            backUri?.takeIf { it != uri }?.let { PickedMediaUtils.deletePickedFile(this, it) }
            backUri = uri
            backDocumentId = null
        }
        submissionId = null
        renderContent()
    }

    /**
     * Checks the guards, then sets isSubmitting and redraws before the background work starts, so
     * the submit button turns disabled right away.
     */
    private fun submit() {
        if (isSubmitting || confirmationId.isBlank()) return
        val front = frontUri
        val back = backUri
        if (front == null || back == null) {
            Toast.makeText(this, "请上传身份证正反面。", Toast.LENGTH_LONG).show()
            return
        }
        isSubmitting = true
        renderContent()
        executor.execute {
            var persistedFront: File? = null
            var persistedBack: File? = null
            try {
                // Both copies finish before any upload begins, so a copy failure uploads nothing.
                // getOrThrow turns a failed Result into an exception that the catch below handles.
                val frontFile = PickedMediaUtils.copyPickedFile(this, front, "recharge_warning_documents").getOrThrow()
                persistedFront = frontFile
                val backFile = PickedMediaUtils.copyPickedFile(this, back, "recharge_warning_documents").getOrThrow()
                persistedBack = backFile
                // Reuses the ID from an earlier attempt with the same photo, if there was one.
                val frontId = frontDocumentId ?: UUID.randomUUID().toString().also { frontDocumentId = it }
                apiClient.uploadRechargeWarningDocument(
                    clientDocumentId = frontId,
                    confirmationId = confirmationId,
                    side = "front",
                    file = frontFile,
                ) { frontResult ->
                    runOnUiThread {
                        // The chain runs front success, then back upload, then submitWarning, with
                        // each step passing on the MD5 value from the server response.
                        frontResult.onSuccess { document ->
                            uploadBackDocument(backFile, document.md5)
                        }.onFailure { error ->
                            submissionId = null
                            isSubmitting = false
                            Toast.makeText(this, "上传失败：${error.message ?: error.toString()}", Toast.LENGTH_LONG).show()
                            renderContent()
                        }
                    }
                }
            } catch (error: Exception) {
                // Only the files copied before the exception are non-null, so the safe calls skip
                // whatever was never created.
                persistedFront?.delete()
                persistedBack?.delete()
                runOnUiThread {
                    submissionId = null
                    isSubmitting = false
                    Toast.makeText(this, "上传失败：${error.message ?: error.toString()}", Toast.LENGTH_LONG).show()
                    renderContent()
                }
            }
        }
    }

    /**
     * Runs on the UI thread because it is called from the front upload's runOnUiThread block, and
     * it reuses backDocumentId just as the front reuses its own ID.
     */
    fun uploadBackDocument(file: File, frontDocumentMd5: String) {
        val documentId = backDocumentId ?: UUID.randomUUID().toString().also {
            backDocumentId = it
        }
        apiClient.uploadRechargeWarningDocument(
            clientDocumentId = documentId,
            confirmationId = confirmationId,
            side = "back",
            file = file,
        ) { backResult ->
            runOnUiThread {
                backResult.onSuccess { document ->
                    submitWarning(frontDocumentMd5, document.md5)
                }.onFailure { error ->
                    submissionId = null
                    isSubmitting = false
                    Toast.makeText(this, "上传失败：${error.message ?: error.toString()}", Toast.LENGTH_LONG).show()
                    renderContent()
                }
            }
        }
    }

    /**
     * Creates the nonce only when none is kept, so repeated attempts after an uncertain failure
     * send the same value.
     */
    fun submitWarning(frontDocumentMd5: String, backDocumentMd5: String) {
        val nonce = submissionId ?: UUID.randomUUID().toString().also {
            submissionId = it
        }
        apiClient.submitRechargeWarning(
            clientSubmissionNonce = nonce,
            confirmationId = confirmationId,
            idCardFrontMd5 = frontDocumentMd5,
            idCardBackMd5 = backDocumentMd5,
        ) { submitResult ->
            runOnUiThread {
                // On success the nonce is cleared and the status is reloaded, so the screen
                // follows whatever state the server reports.
                submitResult.onSuccess { submitted ->
                    isLocked = submitted.alreadyProcessed
                    submissionId = null
                    isSubmitting = false
                    Toast.makeText(this, "资料已提交后台审核。", Toast.LENGTH_LONG).show()
                    loadStatus()
                }.onFailure { error ->
                    isSubmitting = false
                    // Unlike the upload failures, this keeps submissionId, so a retry resends the
                    // same nonce. The message describes the outcome as undetermined rather than
                    // failed.
                    Toast.makeText(this, "提交审核未确定：${error.message ?: error.toString()}", Toast.LENGTH_LONG).show()
                    renderContent()
                }
            }
        }
    }

    /**
     * An action button is added only when both the text and the action are non-null.
     */
    private fun createInfoCard(title: String, body: String, actionText: String?, action: (() -> Unit)?): LinearLayout {
        return createCardLayout(14, this).apply {
            addView(createStyledTextViewDefault(this@RechargeWarningActivity, title, 20f, style = 0))
            addView(createStyledTextViewDefault(this@RechargeWarningActivity, body, 13f, "#756B78").apply {
                setPadding(0, dp(8), 0, 0)
            }
            )
            if (actionText != null && action != null) {
                addView(createGreetButton(this@RechargeWarningActivity, actionText) { action() }.apply { setMarginsDpDefault(14) })
            }
        }
    }


    /**
     * State is read when the button is built. renderContent rebuilds after every change, so each
     * redraw picks up the current isSubmitting and isLocked.
     */
    private fun createButton(text: String, action: () -> Unit): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#C12476"))
            setBackgroundResource(R.drawable.dynamic_card_background)
            minHeight = dp(46)
            isClickable = !isSubmitting && !isLocked
            isFocusable = !isSubmitting && !isLocked
            isEnabled = !isSubmitting && !isLocked
            // The button drops to half opacity while submitting or when the response reported it
            // locked.
            alpha = if (isClickable) 1f else 0.5f
            setOnClickListener { action() }
        }
    }

    /**
     * Multiplies by screen density and truncates; for example, 136 at a density of 2.75 gives 374
     * pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
