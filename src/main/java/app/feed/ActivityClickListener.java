/*
 * Dispatches a click to one of several behaviours on a target object, chosen by the int kind given
 * at construction. The target is stored as Object and cast to the type the chosen branch expects,
 * so each listener must be built with a matching kind and target. Most branches only finish the
 * target activity. Others forward the click to a callback, clear an input, or toggle password
 * masking. One branch checks for a recoverable call on MainActivity. Another clears the session
 * and returns to login.
 */
package app.feed;

import android.content.Intent;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import sollatix.SollatixRepository;
import androidx.activity.e_2;

import app.auth.AuthSessionStore;
import app.glide.PickedMediaUtils;
import app.profile.AvatarCropChangeListener;
import app.profile.PhotoViewerAction;

import com.obdavio.qinghuan.assets.AlipayBindActivity;
import com.obdavio.qinghuan.assets.CheckinActivity;
import com.obdavio.qinghuan.assets.CoinDetailActivity;
import com.obdavio.qinghuan.assets.RechargeWarningActivity;
import com.obdavio.qinghuan.assets.RevenueActivity;
import com.obdavio.qinghuan.auth.LoginActivity;
import com.obdavio.qinghuan.auth.OneClickProtocolActivity;
import com.obdavio.qinghuan.call.RealtimeCallRecoveryDescriptor;
import com.obdavio.qinghuan.chat.ChatImageViewerActivity;
import com.obdavio.qinghuan.chat.ChatQuickPhraseEditActivity;
import com.obdavio.qinghuan.chat.ChatSettingsActivity;
import com.obdavio.qinghuan.main.DynamicImageViewerActivity;
import com.obdavio.qinghuan.main.MainActivity;
import com.obdavio.qinghuan.network.AgreeCallback;
import com.obdavio.qinghuan.network.AuthSession;
import com.obdavio.qinghuan.network.AuthUser;
import com.obdavio.qinghuan.profile.AvatarCropActivity;
import com.obdavio.qinghuan.profile.ProfilePhotoViewerActivity;
import com.obdavio.qinghuan.profile.RealNameVerificationActivity;
import com.obdavio.qinghuan.safety.SafetyRecordDetailActivity;
import com.obdavio.qinghuan.settings.AccountSecurityActivity;
import com.obdavio.qinghuan.settings.StorageManagementActivity;
import com.obdavio.qinghuan.system.SystemGateActivity;

import inputs.AnimatedPanel;
import inputs.ClearableInputPanel;
import inputs.PasswordInputPanel;

/**
 * kind selects the branch in onClick and target must be an instance of the type that branch casts
 * to; a mismatched pair fails with ClassCastException only when the view is clicked, not when the
 * listener is created.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActivityClickListener(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 through 23 have explicit cases; every other value, negatives included, falls to
        // the default branch.
        switch (this.kind) {
            case 0: {
                // Kinds 0 and 1 run identical code: they only forward the click to the viewer
                // callback's invoke.
                ViewerActionCallback viewerActionCallback = (ViewerActionCallback) this.target;
                int defaultIndex = DynamicImageViewerActivity.DEFAULT_INDEX;
                viewerActionCallback.invoke();
                return;
            }
            case 1: {
                ViewerActionCallback viewerActionCallback = (ViewerActionCallback) this.target;
                int defaultIndex = DynamicImageViewerActivity.DEFAULT_INDEX;
                viewerActionCallback.invoke();
                return;
            }
            case 2: {
                MainActivity mainActivity = (MainActivity) this.target;
                int zero = MainActivity.ZERO;
                new SollatixRepository(mainActivity);
                // The recovery lookup is keyed by the signed-in user id. A missing session, a
                // missing user or an id of zero or below ends the click without touching recovery
                // state; for example, an id of 0 leaves l null and the method returns at the check
                // below.
                AuthSession sessionForEffectiveUserId = new AuthSessionStore(mainActivity).loadSession();
                Long l = null;
                AuthUser user = sessionForEffectiveUserId != null ? sessionForEffectiveUserId.getUser() : null;
                if (user != null) {
                    long id = user.getId();
                    if (id > 0) {
                        l = Long.valueOf(id);
                    }
                }
                if (!(l != null)) {
                    return;
                }
                long longValue = l.longValue();
                // A null descriptor means nothing is stored to recover for this user id.
                RealtimeCallRecoveryDescriptor descriptor = mainActivity.recoveryStore().loadDescriptor(longValue);
                if (descriptor == null) {
                    // With no descriptor, the pending call and pending descriptor are cleared
                    // first and the recovery bar is redrawn afterwards.
                    mainActivity.pendingCall = null;
                    mainActivity.pendingDescriptor = null;
                    mainActivity.renderRecoveryBar();
                    return;
                } else {
                    // The descriptor's room becomes the active room, and dialogRoomId is reset to
                    // an empty string, before any status fetch is considered.
                    mainActivity.activeRoomId = descriptor.getRoomId();
                    mainActivity.dialogRoomId = "";
                    // A fetch starts only when no room lookup is already running and
                    // isCurrentRecovery still matches this user and room; otherwise the click ends
                    // after updating the room fields. RealtimeRecoveryCallback receives the same
                    // user id and descriptor so it can handle the fetched status.
                    if (!mainActivity.roomLookupInFlight && mainActivity.isCurrentRecovery(longValue, descriptor.getRoomId())) {
                        mainActivity.fetchRoomStatus(longValue, descriptor.getRoomId(), new RealtimeRecoveryCallback(longValue, descriptor, mainActivity));
                        return;
                    }
                    return;
                }
            }
            case 3: {
                AvatarCropActivity activity = (AvatarCropActivity) this.target;
                int zeroValue = AvatarCropActivity.ZERO_VALUE;
                // Opens the media picker through PickedMediaUtils with argument 1; the picked
                // result goes to an AvatarCropChangeListener of kind 0 bound to this activity.
                PickedMediaUtils.launchPickerWithPermission(activity, 1, new AvatarCropChangeListener(activity, 0));
                return;
            }
            case 4: {
                ProfilePhotoViewerActivity activity = (ProfilePhotoViewerActivity) this.target;
                int placeholder = ProfilePhotoViewerActivity.PLACEHOLDER_INT;
                // Runs the viewer's loadPhotos again.
                activity.loadPhotos();
                return;
            }
            case 5: {
                PhotoViewerAction action = (PhotoViewerAction) this.target;
                int placeholder = ProfilePhotoViewerActivity.PLACEHOLDER_INT;
                action.invoke();
                return;
            }
            case 6: {
                RealNameVerificationActivity activity = (RealNameVerificationActivity) this.target;
                int placeholder = RealNameVerificationActivity.PLACEHOLDER_INT;
                // Like kinds 7 to 9, 11 to 13, 16 to 18, 22, 23 and the default, this branch only
                // closes the target activity.
                activity.finish();
                return;
            }
            case 7: {
                SafetyRecordDetailActivity activity = (SafetyRecordDetailActivity) this.target;
                int zeroIndex = SafetyRecordDetailActivity.ZERO_INDEX;
                activity.finish();
                return;
            }
            case 8: {
                AccountSecurityActivity activity = (AccountSecurityActivity) this.target;
                int initialFlag = AccountSecurityActivity.INITIAL_FLAG;
                activity.finish();
                return;
            }
            case 9: {
                StorageManagementActivity activity = (StorageManagementActivity) this.target;
                int defaultCode = StorageManagementActivity.defaultCode;
                activity.finish();
                return;
            }
            case 10: {
                SystemGateActivity activity = (SystemGateActivity) this.target;
                int defaultValue = SystemGateActivity.DEFAULT_VALUE;
                // The stored session is cleared before the login screen is launched.
                new AuthSessionStore(activity).clearSession();
                // 268468224 equals FLAG_ACTIVITY_NEW_TASK (0x10000000) plus
                // FLAG_ACTIVITY_CLEAR_TASK (0x8000). Login therefore opens in a fresh task with
                // the existing back stack removed, and finish then also closes this gate activity.
                activity.startActivity(new Intent(activity, LoginActivity.class).addFlags(268468224));
                activity.finish();
                return;
            }
            case 11: {
                AlipayBindActivity activity = (AlipayBindActivity) this.target;
                int defaultFlags = AlipayBindActivity.DEFAULT_FLAGS;
                activity.finish();
                return;
            }
            case 12: {
                CheckinActivity activity = (CheckinActivity) this.target;
                int defaultFlags = CheckinActivity.DEFAULT_FLAGS;
                activity.finish();
                return;
            }
            case 13: {
                CoinDetailActivity activity = (CoinDetailActivity) this.target;
                int defaultOffset = CoinDetailActivity.DEFAULT_OFFSET;
                activity.finish();
                return;
            }
            case 14:
                ((AgreeCallback) this.target).invoke();
                return;
            case 15:
                ((e_2) this.target).invoke();
                return;
            case 16: {
                RechargeWarningActivity activity = (RechargeWarningActivity) this.target;
                int defaultFlag = RechargeWarningActivity.DEFAULT_FLAG;
                activity.finish();
                return;
            }
            case 17: {
                RevenueActivity activity = (RevenueActivity) this.target;
                int defaultPage = RevenueActivity.DEFAULT_PAGE;
                activity.finish();
                return;
            }
            case 18: {
                OneClickProtocolActivity activity = (OneClickProtocolActivity) this.target;
                int defaultFlag = OneClickProtocolActivity.DEFAULT_FLAG;
                activity.finish();
                return;
            }
            case 19: {
                ClearableInputPanel panel = (ClearableInputPanel) this.target;
                // With no input view the click does nothing, not even refresh. Otherwise the text
                // is cleared in place, and refresh runs even when getText returned null.
                EditText editText = panel.input;
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) {
                        text.clear();
                    }
                    panel.refresh();
                    return;
                }
                return;
            }
            case 20:
                ((AnimatedPanel) this.target).handleClick();
                return;
            case 21: {
                // Toggle password visibility and keep the cursor position.
                PasswordInputPanel panel = (PasswordInputPanel) this.target;
                TextView textView = panel.passwordInput;
                if (textView != null) {
                    // The selection end is read before the transformation method is swapped and
                    // restored afterwards. getSelectionEnd gives -1 when there is no selection,
                    // and the check below skips that value.
                    int selectionEnd = textView.getSelectionEnd();
                    TextView currentView = panel.passwordInput;
                    // A field not currently masked by PasswordTransformationMethod gets masked. A
                    // masked field is shown as plain text by setting the method to null.
                    if (currentView == null || !(currentView.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                        panel.passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        panel.passwordInput.setTransformationMethod(null);
                    }
                    if (selectionEnd >= 0) {
                        panel.passwordInput.setSelection(selectionEnd);
                    }
                    // refresh runs after both the mask and the unmask path.
                    panel.refresh();
                    return;
                }
                return;
            }
            case 22: {
                ChatImageViewerActivity activity = (ChatImageViewerActivity) this.target;
                int zeroValue = ChatImageViewerActivity.ZERO_VALUE;
                activity.finish();
                return;
            }
            case 23: {
                ChatQuickPhraseEditActivity activity = (ChatQuickPhraseEditActivity) this.target;
                int defaultFlag = ChatQuickPhraseEditActivity.DEFAULT_FLAG;
                activity.finish();
                return;
            }
            default: {
                // Kind 24 and any other unlisted value land here, so such listeners must be built
                // with a ChatSettingsActivity target.
                ChatSettingsActivity activity = (ChatSettingsActivity) this.target;
                int defaultCode = ChatSettingsActivity.DEFAULT_CODE;
                activity.finish();
                return;
            }
        }
    }
}
