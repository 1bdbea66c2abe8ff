/*
 * A Function1 whose invoke branches on kind. Kinds 0, 1, 2 and the default branch cast target to
 * InviteBindActivity, ProfileEditActivity, SafetyRecordDetailActivity or ProfileSetupActivity
 * respectively. They cast the argument to ApiResult and update that screen on success or failure.
 * Kind 3 is a pure transform that returns a BlacklistMirrorState with one user id added or
 * removed. Every cast is unchecked against kind, so a kind paired with the wrong target or
 * argument throws ClassCastException.
 */
package app.callback

import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.profile.RemoteProfileStore
import app.settings.BlacklistMirrorState
import app.tasks.MultiCaseFunction
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import app.ui.widget.showTransientNotice
import com.obdavio.qinghuan.auth.ProfileSetupActivity
import com.obdavio.qinghuan.invite.InviteBindActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.BindRecordPage
import com.obdavio.qinghuan.profile.ProfileEditActivity
import com.obdavio.qinghuan.safety.SafetyRecordDetailActivity

// Shared callback for several screens; kind selects which handling runs.
class ResultCallback : Function1<Any?, Any> {
    val kind: Int
    val target: Any
    /**
     * Meaning depends on kind: 0 gates the dialog and toast, 1 suppresses the success toast, 2
     * picks the toast wording, 3 chooses add versus remove, and the default branch forces the
     * failure notice.
     */
    val flag: Boolean

    /**
     * Used for the activity kinds; kind 3 needs a String target, which the second constructor
     * supplies.
     */
    constructor(target: AppCompatActivity, flag: Boolean, kind: Int) {
        this.kind = kind
        this.target = target
        this.flag = flag
    }

    /**
     * Returns Unit for every kind except 3, which returns the new state.
     */
    override fun invoke(obj: Any?): Any {
        when (kind) {
            0 -> {
                val activity = target as InviteBindActivity
                val binding = activity
                val result = obj as ApiResult<*>
                when (result) {
                    is ApiResult.Success -> {
                        // The list is replaced on success whether or not flag is set; flag only
                        // decides whether the records are shown.
                        val recordList = binding.recordList
                        recordList.clear()
                        val value = result.value as BindRecordPage
                        recordList.addAll(value.records)
                        if (flag) {
                            // Each record goes through MultiCaseFunction(8), and the result is
                            // cast to CharSequence, with blank lines between entries.
                            val joined = recordList.joinToString("\n\n") { MultiCaseFunction(8).invoke(it) as CharSequence }
                            // An empty record list joins to an empty string, so the placeholder
                            // text is shown instead.
                            val text = if (joined.isBlank()) "暂无绑定记录" else joined
                            val spec = DialogSpec(
                                "绑定记录", text, null, null, -1, null,
                                "知道了", null, null, null, true, true, null
                            )
                            val callback = StyledDialog(binding, spec)
                            callback.show()
                        }
                    }
                    is ApiResult.Failure -> {
                        if (flag) {
                            val msg = result.error.userMessage
                            // Duration 1 is Toast.LENGTH_LONG; the 0 used elsewhere is
                            // LENGTH_SHORT.
                            Toast.makeText(binding, msg, 1).show()
                        }
                    }
                }
                return Unit
            }
            1 -> {
                val activity = target as ProfileEditActivity
                val binding = activity
                val result = obj as ApiResult<*>
                when (result) {
                    is ApiResult.Success -> {
                        val store = binding.store
                        // The stored profile is reloaded and only its interests are replaced with
                        // the server list.
                        val profile = store.loadProfile()
                        val base = profile
                        @Suppress("UNCHECKED_CAST")
                        val interests = result.value as List<String>
                        val updated = base.copy(interests = interests)
                        // The owner is read and the save done under the shared lock; with no owner
                        // nothing is saved, yet the screen still finishes below.
                        synchronized(RemoteProfileStore.LOCK) {
                            val owner = store.currentOwner()
                            if (owner != null) {
                                store.saveProfile(owner, updated)
                            }
                        }
                        binding.setSaving(false)
                        if (!flag) {
                            Toast.makeText(binding, "资料已保存", 0).show()
                        }
                        binding.finish()
                    }
                    is ApiResult.Failure -> {
                        // On failure the screen stays open and the notice reports that the profile
                        // was saved but interest sync failed.
                        binding.setSaving(false)
                        val contentRoot = binding.binding.root as LinearLayout
                        val error = result.error
                        val message = error.userMessage
                        showTransientNotice(contentRoot, "资料已保存，但兴趣标签同步失败：" + message)
                    }
                }
                return Unit
            }
            2 -> {
                val activity = target as SafetyRecordDetailActivity
                val binding = activity
                val result = obj as ApiResult<*>
                // The withdraw button is re-enabled before branching, so it comes back on both
                // success and failure.
                val button = binding.withdrawView
                if (button != null) {
                    button.isEnabled = true
                }
                when (result) {
                    is ApiResult.Success -> {
                        val text = if (flag) "反馈已撤销" else "投诉已撤销"
                        Toast.makeText(binding, text, 0).show()
                        binding.finish()
                    }
                    is ApiResult.Failure -> {
                        val message = result.error.userMessage
                        Toast.makeText(binding, message, 1).show()
                    }
                }
                return Unit
            }
            3 -> {
                val id = target as String
                val state = obj as BlacklistMirrorState
                // toMutableSet makes a fresh set, so the incoming state is left untouched; adding
                // an id already present or removing an absent one yields an equal set.
                val set = state.userIds.toMutableSet()
                if (flag) {
                    set.add(id)
                } else {
                    set.remove(id)
                }
                return state.copy(userIds = set)
            }
            else -> {
                val activity = target as ProfileSetupActivity
                val binding = activity
                val result = obj as ApiResult<*>
                // Once the activity is finishing or destroyed, nothing runs, not even the reset of
                // generatingNickname.
                if (!binding.isFinishing && !binding.isDestroyed) {
                    binding.generatingNickname = false
                    val viewBinding = binding.binding
                    val randomButton = viewBinding.randomNicknameButton
                    randomButton.isEnabled = true
                    val randomButtonText = viewBinding.randomNicknameButton
                    randomButtonText.setText("换一个")
                    when (result) {
                        is ApiResult.Success -> {
                            val nicknameField = viewBinding.nicknameInput
                            nicknameField.setError(null)
                            val nicknameFieldValue = viewBinding.nicknameInput
                            val successValueCharSequence = result.value as CharSequence
                            nicknameFieldValue.setText(successValueCharSequence)
                            val editText2 = viewBinding.nicknameInput
                            // The value is read again as String so the cursor can be placed after
                            // its last character.
                            val successValueString = result.value as String
                            val length = successValueString.length
                            editText2.setSelection(length)
                        }
                        is ApiResult.Failure -> {
                            val error = result.error
                            // An unauthorized failure sends the user to login with the error
                            // message instead of showing the notice.
                            if (error is ApiFailure.Unauthorized) {
                                val message = error.userMessage
                                binding.navigateToLogin(message)
                            } else {
                                // Without the flag, the notice is skipped while the user has typed a nickname.
                                val nicknameText = if (flag) null else viewBinding.nicknameInput.text
                                // With flag false and the field holding "abc", no notice appears;
                                // with flag false and a blank field, or with flag true, it does.
                                if (flag || nicknameText == null || nicknameText.isBlank()) {
                                    val noticeRoot = viewBinding.root as LinearLayout
                                    showTransientNotice(noticeRoot, "随机昵称暂时生成失败，可手动填写或稍后重试")
                                }
                            }
                        }
                    }
                }
                return Unit
            }
        }
    }

    /**
     * Fixes kind to 3; note the argument order is flag first, then the id.
     */
    constructor(flag: Boolean, target: String) {
        kind = 3
        this.flag = flag
        this.target = target
    }
}
