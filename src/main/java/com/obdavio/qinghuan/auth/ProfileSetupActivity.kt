/*
 * Runs the profile setup screen, where the user fills in a nickname, gender, birthday, invite code
 * and avatar that are sent to the server through QinghuanApiClient. A picked avatar is decoded
 * into a temporary local copy and uploaded. The result updates AuthSessionStore, then the local
 * copy is deleted and the preview is reloaded from whichever source is left. Shared flags
 * (loggingOut, uploadingAvatar, generatingNickname) stop actions from overlapping, and
 * updateCompleteButton turns them into the submit button's state and label. Leaving the screen by
 * the back gesture signs out on the server before returning to LoginActivity.
 */
package com.obdavio.qinghuan.auth

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewbinding.ViewBindings

import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy
import com.obdavio.qinghuan.network.onFailure
import com.obdavio.qinghuan.network.onSuccess

import lf.ActivityUtils
import app.chat.util.ProfileSetupBinding
import app.util3.EdgeToEdgeHelper
import app.splash.RootLayoutWatcher
import app.profile.AvatarResolver
import app.profile.PickerFormatter
import app.profile.RemoteProfileStore
import app.auth.AuthSessionStore
import app.auth.ProfileSetupClickListener
import app.util2.AppUtils

import java.time.YearMonth
import java.util.Locale

class ProfileSetupActivity : AppCompatActivity() {
    val sessionStore by lazy { AuthSessionStore(this) }

    val apiClient by lazy { QinghuanApiClient(this) }

    private val edgeInsetsHelper by lazy { RootLayoutWatcher(this) }

    /**
     * Empty only until onCreate sets it from the session; after that it holds either "female" or
     * "male", and it also picks the default avatar.
     */
    var gender = ""

    /**
     * Stays blank until a date is confirmed in the birthday dialog, so setupProfile can be sent a
     * blank birthday; once set, its form is yyyy-MM-dd.
     */
    var birthday = ""

    /**
     * Besides blocking a second logout, this flag disables the complete button and changes its
     * label in updateCompleteButton.
     */
    var loggingOut = false

    /**
     * Set only through setLoading; while true, logoutAndReturnToLogin returns early and the
     * complete button is disabled.
     */
    var uploadingAvatar = false

    /**
     * Re-entry guard for generateRandomNickname, so repeated taps start at most one request at a
     * time.
     */
    var generatingNickname = false
    /** A profile submit in flight: ProfileSetupClickListener sets it as loggingOut, the result handler clears it as this. */
    var submitting by this::loggingOut

    /** The crop screen's result when the avatar is picked through PictureSelector and cropped. */
    val avatarCropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The adapter is built fresh for each result and handed the activity, so any state it
        // changes lives on this activity.
        app.callback.CallbackAdapter(this, 9).onActivityResult(it)
    }

    /**
     * PickVisualMedia gives a null uri when the user backs out of the picker, and that case
     * returns with nothing changed.
     */
    val avatarPickerLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        uri ?: return@registerForActivityResult

        // Keeps a local bitmap of the picked image for the duration of the upload; if the stream
        // cannot be opened or decoded, nothing is saved and the upload still goes ahead.
        contentResolver.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it) }?.let { AppUtils.saveAvatar(this, it) }

        // Must come before the upload call so the avatar button is disabled and logout is blocked
        // while the request is in flight.
        setLoading(true)

        apiClient.uploadAvatar(uri) { result ->
            result
                .onSuccess { user ->
                    onAvatarUploaded(user)
                }
                .onFailure { error ->
                    AppUtils.deleteAvatar(this)

                    setLoading(false)

                    loadAvatarPreview()

                    Toast.makeText(
                        this,
                        error.message ?: "头像上传失败，请稍后重试",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
        }
    }

    /**
     * The order matters: the session is updated first so that, once the cached bitmap is deleted,
     * loadAvatarPreview finds the new avatar in the session rather than the stale local one.
     */
    fun onAvatarUploaded(user: AuthUser) {
        sessionStore.updateUser(user)

        RemoteProfileStore(this)
            .saveIfCurrent(user)

        AppUtils.deleteAvatar(this)

        setLoading(false)

        loadAvatarPreview()

        Toast.makeText(
            this,
            "头像已上传",
            Toast.LENGTH_SHORT,
        ).show()
    }

    lateinit var binding: ProfileSetupBinding
    fun createBirthdayPicker(
        minValue: Int,
        maxValue: Int,
        currentValue: Int,
        suffix: String,
    ): NumberPicker {
        // Expects minValue <= maxValue, or coerceIn throws; for example currentValue 2030 with
        // range 1900..2012 opens on 2012.
        return NumberPicker(this).apply {
            this.minValue = minValue

            this.maxValue = maxValue

            value = currentValue.coerceIn(minValue, maxValue)

            // Without wrapping, scrolling past December stops at 12 instead of jumping back to 1.
            wrapSelectorWheel = false

            // Blocks focus on the picker's inner text field, so values can only be changed by
            // scrolling, not typed.
            descendantFocusability =
                android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS

            // Each value is shown with its unit suffix.
            setFormatter { pickerValue -> "$pickerValue$suffix" }
            setFormatter(PickerFormatter(suffix, 1))

            // The suffix is the unit, so the year picker reads as a birthday year selector to
            // accessibility services.
            contentDescription =
                "生日${suffix}选择器"
        }
    }

    // True when the uploaded user is the signed-in one and its avatar points to the expected upload path.
    fun isUploadedAvatarCurrent(user: AuthUser, expected: String): Boolean {
        // No stored session means no signed-in user to compare against, so the upload is treated
        // as not current.
        val currentUser = sessionStore.loadSession()?.user ?: return false

        if (user.id != currentUser.id) {
            return false
        }

        val actual = user.avatar

        val trustedHost = ActivityUtils.from(this).host

        // An expected URL that the policy rejects for this host makes the whole check false.
        val expectedPath =
            TrustedQinghuanUrlPolicy.safeUploadPath(expected, trustedHost)
                ?: return false

        // If the actual avatar fails the policy, the call yields null, which cannot equal the
        // non-null expected path, so the result is false.
        return expectedPath == TrustedQinghuanUrlPolicy.safeUploadPath(actual, trustedHost)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.TRANSPARENT

        EdgeToEdgeHelper.clampViewVertical(window, false)

        // Inflated without a parent; the root's layout params come from setContentView.
        val view = layoutInflater.inflate(R.layout.activity_profile_setup, null, false)

        // Every view of the layout is required; a missing one fails with its resource name.
        fun <T : View> requireView(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(id),
                )

        // The binding's argument order must match ProfileSetupBinding's constructor, since the
        // views are passed by position.
        binding =
            ProfileSetupBinding(
                view as LinearLayout,
                requireView<FrameLayout>(R.id.avatarButton),
                requireView<ImageView>(R.id.avatarEditButton),
                requireView<ImageView>(R.id.avatarPreview),
                requireView<TextView>(R.id.backButton),
                requireView<TextView>(R.id.birthdayButton),
                requireView<TextView>(R.id.completeButton),
                requireView<TextView>(R.id.femaleButton),
                requireView<EditText>(R.id.inviteCodeInput),
                requireView<TextView>(R.id.maleButton),
                requireView<EditText>(R.id.nicknameInput),
                requireView<TextView>(R.id.randomNameButton),
            )

        setContentView(binding.root)

        // The status bar is transparent and the content is drawn edge to edge, so the root is
        // padded by the system bar insets to keep controls clear of the bars.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { root, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            root.setPadding(bars.left, bars.top, bars.right, bars.bottom)

            insets
        }

        val profile = RemoteProfileStore(this).loadProfile()

        // This saved name is shown first; a successful random nickname request below replaces it.
        binding.nicknameInput.setText(profile.name)

        val genderCode =
            sessionStore.loadSession()?.user?.gender?.trim()?.lowercase(Locale.ROOT)

        // Matching is case-insensitive after trimming: "Female" or "2" gives female, while "1", an
        // unknown code or a missing session all give male.
        gender =
            when (genderCode) {
                "female", "2" -> "female"
                "male", "1" -> "male"
                else -> "male"
            }

        updateGenderButtons()

        // Shows the prompt while birthday is still blank.
        binding.birthdayButton.text = birthday.ifBlank { "请选择生日" }
        // Runs silently at start, so a failed request leaves the saved profile name in place
        // without a toast.
        generateRandomNickname(showToast = false)

        binding.backButton.setOnClickListener { finish() }

        binding.avatarButton.setOnClickListener {
            avatarPickerLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )
        }
        binding.randomNameButton.setOnClickListener {
            generateRandomNickname(showToast = true)
        }
        binding.femaleButton.setOnClickListener {
            gender = "female"

            updateGenderButtons()
        }

        binding.maleButton.setOnClickListener {
            gender = "male"

            updateGenderButtons()
        }

        binding.birthdayButton.setOnClickListener {
            // With no birthday picked yet, the wheels open on 2000-01-01; for each part that is
            // missing or not a number, the default below is used instead.
            val currentBirthday = birthday.ifBlank { "2000-01-01" }

            val parts = currentBirthday.split("-")

            val currentYear =
                parts.getOrNull(0)?.toIntOrNull()
                    ?: 2000

            val currentMonth =
                parts.getOrNull(1)?.toIntOrNull()
                    ?: 1

            val currentDay =
                parts.getOrNull(2)?.toIntOrNull()
                    ?: 1

            // The years offered run from 1900 to 2012, so a stored year outside that range opens
            // clamped to the nearest end.
            val yearPicker =
                createBirthdayPicker(
                    minValue = 1900,
                    maxValue = 2012,
                    currentValue = currentYear,
                    suffix = "年",
                )

            val monthPicker =
                createBirthdayPicker(
                    minValue = 1,
                    maxValue = 12,
                    currentValue = currentMonth,
                    suffix = "月",
                )

            // The day wheel always offers 31 days whatever the month, and the confirm handler
            // clamps the day to the real month length.
            val dayPicker =
                createBirthdayPicker(
                    minValue = 1,
                    maxValue = 31,
                    currentValue = currentDay,
                    suffix = "日",
                )

            val pickerContainer =
                LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL

                    // 16dp converted to pixels; for example, density 3.0 gives 48px. The bottom
                    // padding is left at 0.
                    val horizontalPadding =
                        (16 * resources.displayMetrics.density).toInt()

                    val verticalPadding =
                        (16 * resources.displayMetrics.density).toInt()

                    setPadding(
                        horizontalPadding,
                        verticalPadding,
                        horizontalPadding,
                        0,
                    )

                    addView(
                        yearPicker,
                        LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f,
                        ),
                    )

                    addView(
                        monthPicker,
                        LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f,
                        ),
                    )

                    addView(
                        dayPicker,
                        LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f,
                        ),
                    )
                }

            AlertDialog.Builder(this)
                .setTitle("选择生日")
                .setView(pickerContainer)
                .setPositiveButton("确定") { _, _ ->
                    val year =
                        yearPicker.value

                    val month =
                        monthPicker.value

                    // YearMonth accounts for leap years: 2000-02 gives 29, while 2001-02 gives 28.
                    val maxDay =
                        YearMonth
                            .of(year, month)
                            .lengthOfMonth()

                    // A day past the month's end is clamped, so 2001-02-31 becomes 2001-02-28
                    // rather than an invalid date.
                    val day =
                        dayPicker.value.coerceIn(
                            1,
                            maxDay,
                        )

                    // Locale.US keeps the digits ASCII; year 2000, month 2 and day 9 give
                    // "2000-02-09".
                    birthday =
                        String.format(
                            Locale.US,
                            "%04d-%02d-%02d",
                            year,
                            month,
                            day,
                        )

                    binding.birthdayButton.text =
                        birthday
                }
                .setNegativeButton("取消", null)
                .show()
        }
        // Nickname and invite code are trimmed but not checked here, so empty strings are passed
        // on as they are.
        binding.completeButton.setOnClickListener {
            val nickname =
                binding.nicknameInput.text.toString().trim()

            val invitor =
                binding.inviteCodeInput.text.toString().trim()

            apiClient.setupProfile(
                gender,
                nickname,
                birthday,
                invitor,
            ) { result ->
                result
                    .onSuccess {
                        Toast.makeText(
                            this,
                            "个人信息已保存",
                            Toast.LENGTH_SHORT,
                        ).show()

                        // Finishing only on success keeps the form open, with its input, so the
                        // user can retry after a failure.
                        finish()
                    }
                    .onFailure { error ->
                        Toast.makeText(
                            this,
                            error.message ?: "保存失败，请稍后重试",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
            }
        }

        // The buttons go to ProfileSetupClickListener by kind: 0 back (sign out), 1 avatar (picker
        // and crop), 2 random nickname, 3 female, 4 male, 5 birthday wheels, 6 checks and submit.
        listOf(binding.backButton, binding.avatarButton, binding.randomNameButton, binding.femaleButton,
            binding.maleButton, binding.birthdayButton, binding.completeButton)
            .forEachIndexed { kind, button -> button.setOnClickListener(ProfileSetupClickListener(this, kind)) }

        // The system back gesture logs out and returns to login, as the on-screen back button does.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Because the callback is enabled at creation, every system back press goes here
                // instead of simply closing the screen.
                override fun handleOnBackPressed() {
                    logoutAndReturnToLogin()
                }
            },
        )

        edgeInsetsHelper.watchRootLayout(binding.root)
    }

    /**
     * Looks for an avatar in three places: first the local bitmap kept during an upload, then the
     * avatar URL in the session, and last a default drawable chosen by gender.
     */
    fun loadAvatarPreview() {
        val cachedAvatar = AppUtils.loadAvatarBitmap(this)

        if (cachedAvatar != null) {
            binding.avatarPreview.setImageBitmap(cachedAvatar)
            return
        }

        val remoteAvatar = sessionStore.loadSession()?.user?.avatar

        if (!remoteAvatar.isNullOrBlank()) {
            AppUtils.showAvatar(
                this,
                binding.avatarPreview,
            )
            return
        }

        // Reached only when there is neither a local bitmap nor a non-blank session avatar.
        binding.avatarPreview.setImageResource(
            AvatarResolver.resolveAvatar(R.drawable.qinghuan_default_avatar_female, gender),
        )
    }

    fun generateRandomNickname(showToast: Boolean) {
        // While a request is pending, a further tap returns at once and starts nothing.
        if (generatingNickname) return
        generatingNickname = true
        binding.randomNameButton.isEnabled = false
        binding.randomNameButton.text = "生成中…"
        // The flag and the button are reset before the result is examined, so either outcome makes
        // the button usable again.
        apiClient.randomNickname { result ->
            generatingNickname = false
            binding.randomNameButton.isEnabled = true
            binding.randomNameButton.text = "随机生成"
            result
                .onSuccess { nickname ->
                    binding.nicknameInput.setText(nickname)
                    // Places the cursor after the new nickname so the user can keep typing from
                    // its end.
                    binding.nicknameInput.setSelection(nickname.length)
                    if (showToast) {
                        Toast.makeText(
                            this@ProfileSetupActivity,
                            "已生成随机昵称",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
                .onFailure { error ->
                    if (showToast) {
                        Toast.makeText(
                            this@ProfileSetupActivity,
                            error.message ?: "随机昵称生成失败，请稍后重试",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
        }
    }

    fun navigateToLogin(notice: String) {
        val intent = Intent(this, LoginActivity::class.java)

        intent.putExtra("notice", notice)

        // CLEAR_TOP with SINGLE_TOP returns to an existing LoginActivity in the task and delivers
        // the notice to it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        startActivity(intent)

        finish()
    }

    /**
     * Either gender can be highlighted, but never both, since gender holds one value at a time.
     */
    fun updateGenderButtons() {
        val female =
            gender == "female"

        val male =
            gender == "male"

        binding.femaleButton.setBackgroundResource(
            if (female) R.drawable.encounter_greet_background else R.drawable.dynamic_more_background,
        )

        binding.femaleButton.setTextColor(
            if (female) Color.WHITE else Color.parseColor("#5A4C5C"),
        )

        binding.maleButton.setBackgroundResource(
            if (male) R.drawable.encounter_greet_background else R.drawable.dynamic_more_background,
        )

        binding.maleButton.setTextColor(
            if (male) Color.WHITE else Color.parseColor("#5A4C5C"),
        )

        // The default avatar depends on gender, so the preview is refreshed whenever the selection
        // changes.
        loadAvatarPreview()
    }

    fun logoutAndReturnToLogin() {
        // A logout already under way, or an avatar upload in flight, makes this a no-op; since
        // submitting shares loggingOut, a pending profile submit does too.
        if (loggingOut || uploadingAvatar) {
            return
        }

        val session = sessionStore.loadSession()

        // With no stored session there is nothing to sign out on the server, so local state is
        // cleared and navigation happens at once.
        if (session == null) {
            sessionStore.clearSession()
            navigateToLogin(notice = "")
            return
        }

        loggingOut = true

        binding.backButton.isEnabled = false

        // The callback ignores the outcome and clears the session either way, so the user reaches
        // login even if the server call fails.
        apiClient.logout {
            sessionStore.clearSession()
            navigateToLogin(notice = "")
        }
    }

    fun setLoading(loading: Boolean) {
        uploadingAvatar = loading

        binding.avatarButton.isEnabled = !loading
        // The dimmed avatar and edit icon show that an upload is in progress.
        binding.avatarPreview.alpha = if (loading) 0.55f else 1f
        binding.avatarEditButton.alpha = if (loading) 0.55f else 1f

        // Keeps the complete button in step with the new upload state.
        updateCompleteButton()
    }

    fun updateCompleteButton() {
        // For example, with loggingOut false and uploadingAvatar true, the button is disabled and
        // drawn at 0.65 alpha.
        binding.completeButton.isEnabled =
            !loggingOut && !uploadingAvatar

        binding.completeButton.alpha =
            if (binding.completeButton.isEnabled) 1f else 0.65f

        binding.completeButton.text =
            when {
                // The upload label is checked first, so when both flags are set the button shows
                // the upload text.
                uploadingAvatar -> "头像上传中…"
                loggingOut -> "正在同步…"
                else -> "完成注册，进入清欢"
            }
    }

    companion object {
        const val defaultFlags = 0
    }
}
