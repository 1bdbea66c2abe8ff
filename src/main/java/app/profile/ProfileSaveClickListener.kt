/*
 * Handles profile-edit clicks by mode: 0 closes, 1 validates and saves, and 2 or any other mode
 * calls ensureSignedIn. A save reads each field through getFieldValue, checks the fields in a
 * fixed order, stops at the first failure with an error dialog, and builds an EditableProfile
 * draft. It diffs the draft against the stored profile so that only changed values are sent. A
 * changed nickname is submitted for review first, with an ApiResultHandler carrying the rest of
 * the payload; otherwise saveProfile is called directly.
 */
package app.profile

import android.view.View
import app.auth.BirthdayUtils
import feed.ApiResultHandler
import com.obdavio.qinghuan.network.ProfileUpdateRequest
import com.obdavio.qinghuan.profile.ProfileEditActivity
import java.util.Calendar

class ProfileSaveClickListener(
    private val activity: ProfileEditActivity,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                activity.finish()
            }
            1 -> {
                // Taps are ignored while a save or an avatar upload is in progress, so repeated
                // taps don't start a second request.
                if (!activity.saving && !activity.avatarUploading) {
                    val name = activity.getFieldValue("name")
                    val bio = activity.getFieldValue("bio")
                    val birthday = activity.getFieldValue("birthday")
                    // Non-numeric height or weight becomes null, skips its range check and is
                    // saved as an empty string, e.g. "abc" becomes "".
                    val height = activity.getFieldValue("height").toIntOrNull()
                    val weight = activity.getFieldValue("weight").toIntOrNull()
                    // birthYear is null when BirthdayUtils.parse rejects the text.
                    val birthYear = BirthdayUtils.parse(birthday)?.get(Calendar.YEAR)
                    when {
                        // A blank nickname is allowed; a non-blank one must be 2 to 10 characters,
                        // so a single character fails.
                        name.isNotBlank() && name.length !in 2..10 -> {
                            activity.showErrorDialog("昵称请输入 2–10 个字符")
                            return
                        }
                        bio.length > 30 -> {
                            activity.showErrorDialog("个性签名不能超过 30 个字符")
                            return
                        }
                        // A filled birthday must parse, have a year of 1900 or later, and pass
                        // BirthdayUtils.isAdult as of the current time; a blank birthday skips
                        // this check.
                        birthday.isNotBlank() && (birthYear == null || birthYear < 1900 || !BirthdayUtils.isAdult(System.currentTimeMillis(), birthday)) -> {
                            activity.showErrorDialog("生日请输入有效的 YYYY-MM-DD 日期，且需年满 18 岁")
                            return
                        }
                        // The ranges are inclusive: 140 and 220 pass, while 139 and 221 fail.
                        height != null && height !in 140..220 -> {
                            activity.showErrorDialog("身高请输入 140–220 cm")
                            return
                        }
                        weight != null && weight !in 35..120 -> {
                            activity.showErrorDialog("体重请输入 35–120 kg")
                            return
                        }
                        else -> {
                            val hometown = activity.getFieldValue("hometown")
                            val heightText = height?.toString().orEmpty()
                            val weightText = weight?.toString().orEmpty()
                            val education = activity.getFieldValue("education")
                            val job = activity.getFieldValue("job")
                            val emotion = activity.getFieldValue("emotion")
                            // Rejects a save where every text field is blank and no interest is
                            // chosen.
                            if (listOf(name, bio, birthday, hometown, heightText, weightText, education, job, emotion).all { it.isBlank() } && activity.interests.isEmpty()) {
                                activity.showErrorDialog("请至少填写一项资料")
                                return
                            }
                            val draft = EditableProfile(
                                name = name,
                                birthday = birthday,
                                hometown = activity.getFieldValue("hometown"),
                                bio = bio,
                                height = height?.toString().orEmpty(),
                                weight = weight?.toString().orEmpty(),
                                education = activity.getFieldValue("education"),
                                job = activity.getFieldValue("job"),
                                emotion = activity.getFieldValue("emotion"),
                                interests = activity.interests.toList()
                            )
                            // When pendingBio is non-null it replaces the stored bio in the
                            // baseline, so a draft bio equal to it counts as unchanged and is not
                            // resent.
                            val previous = activity.store.loadProfile().let { current ->
                                activity.pendingBio?.let { current.copy(bio = it) } ?: current
                            }
                            // Only values that differ from the stored profile are sent
                            val payload = ProfileUpdateRequest(
                                nickname = name.takeIf { it.isNotBlank() && it != previous.name },
                                bio = draft.bio.takeIf { it != previous.bio },
                                birthday = draft.birthday.takeIf { it != previous.birthday },
                                hometown = draft.hometown.takeIf { it != previous.hometown },
                                height = draft.height.takeIf { it != previous.height },
                                weight = draft.weight.takeIf { it != previous.weight },
                                education = draft.education.takeIf { it != previous.education },
                                job = draft.job.takeIf { it != previous.job },
                                emotion = draft.emotion.takeIf { it != previous.emotion }
                            )
                            // The saving flag is raised before any request, so the guard above
                            // blocks further taps.
                            activity.setSaving(true)
                            // When the stored name is blank, the baseline falls back to the
                            // session nickname, so typing that same nickname does not count as a
                            // change.
                            val originalName = previous.name.trim().ifBlank {
                                activity.authStore.currentSession()?.user?.nickname.orEmpty().trim()
                            }
                            // A blank name never counts as a change; e.g. input "Ann" with a blank
                            // stored name and session nickname "Ann" is unchanged.
                            val nicknameChanged = name.isNotBlank() && name != originalName
                            // The nickname is removed from the payload given to the review
                            // callback, so the new name travels only through the review request.
                            val payloadWithoutNickname = payload.copy(nickname = null)
                            if (nicknameChanged) {
                                // A new nickname goes through review first; the callback saves the rest
                                activity.apiClient.submitNicknameReview(
                                    name,
                                    ApiResultHandler(activity, payloadWithoutNickname, draft, 4)
                                )
                            } else {
                                // Without a nickname change, the diffed payload and the draft
                                // interests go straight to saveProfile, and nicknameChanged is
                                // false here.
                                activity.saveProfile(payload, nicknameChanged, draft.interests)
                            }
                        }
                    }
                }
            }
            2 -> {
                // Mode 2 and every higher mode do the same thing: they only call ensureSignedIn.
                activity.ensureSignedIn()
            }
            else -> {
                activity.ensureSignedIn()
            }
        }
    }
}
