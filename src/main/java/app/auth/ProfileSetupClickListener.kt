/*
 * Routes clicks on the profile setup screen by the action number. The actions are logout, picking
 * an avatar, generating a nickname, setting gender, opening a birthday dialog, and, for any other
 * number, submitting the profile. Every branch works on state kept in the activity: loggingOut,
 * uploadingAvatar, gender, birthday and the binding's inputs. Avatar picks continue in
 * ProfileSetupCallback step 1. Submission builds a ProfileUpdateRequest and hands the result to
 * ApiResultHandler. Setting loggingOut before the request makes the guarded branches ignore later
 * clicks.
 */
package app.auth

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import feed.ApiResultHandler
import app.glide.PickedMediaUtils
import app.profile.PickerChangeListener
import app.profile.ProfileDialogClickListener
import app.profile.RemoteProfileStore
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.auth.ProfileSetupActivity
import com.obdavio.qinghuan.network.ApiRequestContract
import com.obdavio.qinghuan.network.ProfileUpdateRequest
import java.util.Calendar

class ProfileSetupClickListener(
    private val activity: ProfileSetupActivity,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                activity.logoutAndReturnToLogin()
            }
            1 -> {
                // Avatar picking is ignored while a submit or an upload is in progress. A missing
                // token sends the user to login instead of opening the picker.
                if (!activity.loggingOut && !activity.uploadingAvatar) {
                    if (activity.sessionStore.currentToken() == null) {
                        activity.navigateToLogin("登录已失效，请重新登录")
                    } else {
                        PickedMediaUtils.launchPickerWithPermission(activity, 1, ProfileSetupCallback(activity, 1))
                    }
                }
            }
            2 -> {
                activity.generateRandomNickname(true)
            }
            3 -> {
                activity.gender = "female"
                // The buttons are refreshed after each change, so their state follows the
                // activity's gender field.
                activity.updateGenderButtons()
            }
            4 -> {
                activity.gender = "male"
                activity.updateGenderButtons()
            }
            5 -> {
                // A missing or unparsable birthday falls back to 1995-01-01. The exception fires
                // only if that fallback also fails to parse.
                val calendar = BirthdayUtils.parseBirthday(activity.birthday)
                    ?: BirthdayUtils.parseBirthday("1995-01-01")
                    ?: throw IllegalArgumentException("Required value was null.")
                // The year runs from 1900 to the current year. The month is shown with + 1 from
                // the calendar field, and the day range comes from daysInMonth for the starting
                // year and month.
                val create = activity.createBirthdayPicker(1900, Calendar.getInstance().get(1), calendar.get(1), "年")
                val yearPicker = create
                val create2 = activity.createBirthdayPicker(1, 12, calendar.get(2) + 1, "月")
                val monthPicker = create2
                val create3 = activity.createBirthdayPicker(
                    1,
                    BirthdayUtils.daysInMonth(yearPicker.value, monthPicker.value),
                    calendar.get(5),
                    "日",
                )
                val dayPicker = create3
                // Only the year and month pickers get change listeners, and each one receives all
                // three pickers. The day picker has none.
                yearPicker.setOnValueChangedListener(PickerChangeListener(dayPicker, yearPicker, monthPicker, 2))
                monthPicker.setOnValueChangedListener(PickerChangeListener(dayPicker, yearPicker, monthPicker, 3))
                val picker = create
                val picker2 = create2
                val picker3 = create3
                // Each column is 176 dp high, converted with the display density, so a density of
                // 3.0 gives 528 px. The weights 1.25, 0.9 and 0.9 sum to 3.05, which gives the
                // year about 41% of the width and month and day about 30% each.
                val layout = LinearLayout(activity).apply {
                    orientation = 0
                    gravity = 17
                    addView(
                        picker,
                        LinearLayout.LayoutParams(
                            0,
                            (176f * activity.resources.displayMetrics.density).toInt(),
                            1.25f,
                        ),
                    )
                    addView(
                        picker2,
                        LinearLayout.LayoutParams(
                            0,
                            (176f * activity.resources.displayMetrics.density).toInt(),
                            0.9f,
                        ),
                    )
                    addView(
                        picker3,
                        LinearLayout.LayoutParams(
                            0,
                            (176f * activity.resources.displayMetrics.density).toInt(),
                            0.9f,
                        ),
                    )
                }
                // The confirm button passes all three pickers to ProfileDialogClickListener. The
                // cancel button has no listener.
                StyledDialog(
                    activity,
                    DialogSpec(
                        "选择生日",
                        "上下滚动选择年月日；注册时会校验是否已满 18 岁",
                        layout,
                        null,
                        -1,
                        null,
                        "确定",
                        ProfileDialogClickListener(activity, yearPicker, monthPicker, dayPicker, 1),
                        "取消",
                        null,
                        true,
                        true,
                        null,
                    ),
                ).show()
            }
            else -> {
                if (!activity.loggingOut && !activity.uploadingAvatar) {
                    // The nickname is trimmed and then cut to 12 characters. For example, "  abc
                    // " becomes "abc".
                    val text = activity.binding.nicknameInput.text.toString().trim().take(12)
                    // The checks run in order, and only the first failure is reported. Each
                    // failure stops the submit.
                    when {
                        text.isBlank() -> {
                            activity.binding.nicknameInput.error = "请填写昵称"
                            activity.binding.nicknameInput.requestFocus()
                        }
                        // The gender must be exactly "female" or "male". Any other value,
                        // including the initial one, counts as unselected.
                        activity.gender != "female" && activity.gender != "male" -> Toast.makeText(activity, "请选择性别", Toast.LENGTH_SHORT).show()
                        !BirthdayUtils.isOldEnough(System.currentTimeMillis(), activity.birthday) -> Toast.makeText(activity, "注册需年满 18 岁", Toast.LENGTH_SHORT).show()
                        else -> {
                            val remoteProfileStore = RemoteProfileStore(activity)
                            // Setting this flag before the request makes the avatar and submit
                            // branches ignore further clicks, which prevents a double submit.
                            activity.loggingOut = true
                            activity.updateCompleteButton()
                            // A blank invite code becomes null rather than an empty string.
                            val inviteCode = activity.binding.inviteCodeInput.text
                                .toString()
                                .trim()
                                .takeIf { it.isNotBlank() }
                            val request = ProfileUpdateRequest(
                                nickname = text,
                                birthday = activity.birthday,
                                gender = ApiRequestContract.genderCode(activity.gender),
                                inviteCode = inviteCode,
                            )
                            // The form is built only to be passed to the result handler, while the
                            // request object itself goes to updateProfile.
                            val form = ApiRequestContract.profileUpdate(request)
                            activity.apiClient.updateProfile(
                                request = request,
                                // The invite code is left out of the form handed to the result handler.
                                callback = ApiResultHandler(
                                    owner = form.filterKeys { it != "invite_code" },
                                    extra = activity,
                                    value = remoteProfileStore,
                                    caseId = 14,
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}
