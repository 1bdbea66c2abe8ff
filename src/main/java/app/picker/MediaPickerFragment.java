/*
 * Uses the ps_empty layout, makes sure media read permission is held, then starts a picker chosen
 * by the scope and kind of the inherited ScanFilter. onViewCreated registers one of four result
 * launchers for that scope and kind pair, then either requests permissions or launches at once.
 * onPermissionsResult launches on grant, or toasts and finishes on denial. launchPicker repeats
 * the same branching, so it reaches the launcher that was registered. A cancelled result finishes
 * the fragment, and onDestroyView calls b on each launcher that was registered.
 */
package app.picker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.m0_2;

import com.obdavio.qinghuan.R;

import app.call.AppHelper;
import app.call.PermissionUtils;
import app.fragment.PermissionFragment;
import app.location.LocationCallback;
import app.util.CommonUtils;
import app.wrapper.ScanFilter;

/**
 * 空布局 Fragment，获取权限后唤起系统选择器。
 */
public class MediaPickerFragment extends PermissionFragment {

    public static final int DEFAULT_MODE = 0;
    /**
     * Only one of these four is set by onViewCreated: scope 1 with kind 0 sets mixedLauncher,
     * scope 1 with any other kind sets mediaLauncher, any other scope with kind 0 sets
     * imageLauncher, and the remaining case sets documentLauncher.
     */
    public androidx.fragment.app.o_2 imageLauncher;
    public androidx.fragment.app.o_2 documentLauncher;
    public androidx.fragment.app.o_2 mixedLauncher;
    public androidx.fragment.app.o_2 mediaLauncher;

    @Override
    public int getLayoutId() {
        return R.layout.ps_empty;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registration happens here, before the fragment reaches STARTED, as
        // registerForActivityResult requires; registering later throws IllegalStateException.
        ScanFilter wrapper = ringtonePulseRunnable;
        if (wrapper.scope == 1) {
            if (wrapper.kind == 0) {
                mixedLauncher = (androidx.fragment.app.o_2) registerForActivityResult(
                        new m0_2(7),
                        new LocationListenerAdapter(this, 1)
                );
            } else {
                mediaLauncher = (androidx.fragment.app.o_2) registerForActivityResult(
                        new m0_2(9),
                        new LocationListenerAdapter(this, 0)
                );
            }
        } else {
            if (wrapper.kind == 0) {
                imageLauncher = (androidx.fragment.app.o_2) registerForActivityResult(
                        new m0_2(6),
                        new androidx.fragment.app.r_2(this, 1)
                );
            } else {
                documentLauncher = (androidx.fragment.app.o_2) registerForActivityResult(
                        new m0_2(8),
                        new androidx.fragment.app.r_2(this, 2)
                );
            }
        }

        // The check uses the same kind that later picks the MIME type; when permission is already
        // held, the picker opens right away with no request.
        if (!AppHelper.hasMediaReadPermission(wrapper.kind, getActivity())) {
            Context context = requireContext();
            String[] perms = PermissionUtils.getPermissions(wrapper.kind, context);
            hidePermissionTip();
            AppHelper.getInstance().requestPermissionsIfNeeded(
                    this,
                    perms,
                    new LocationCallback(this, perms, 4, false)
            );
        } else {
            launchPicker();
        }
    }

    @Override
    public void onPermissionsResult(String[] permissions) {
        hidePermissionTip();

        // The permissions argument is not read; the outcome rests on this recheck for the current
        // kind.
        if (AppHelper.hasMediaReadPermission(ringtonePulseRunnable.kind, getActivity())) {
            launchPicker();
        } else {
            CommonUtils.showToast(getActivity(), getString(R.string.ps_jurisdiction));
            finishFragment();
        }

        // Reset after either branch, including after finishFragment on denial.
        PermissionUtils.pendingPermissions = new String[0];
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 0 is Activity.RESULT_CANCELED; any other result code leaves the fragment in place.
        if (resultCode == 0) {
            finishFragment();
        }
    }


    public final void launchPicker() {
        hidePermissionTip();

        final ScanFilter wrapper = ringtonePulseRunnable;

        if (wrapper.scope == 1) {
            if (wrapper.kind == 0) {
                mixedLauncher.a("image/*,video/*");
            } else {
                String mime = "image/*";
                if (wrapper.kind == 2) {
                    mime = "video/*";
                } else if (wrapper.kind == 3) {
                    mime = "audio/*";
                }
                mediaLauncher.a(mime);
            }
            return;
        }

        if (wrapper.kind == 0) {
            imageLauncher.a("image/*,video/*");
            return;
        }
        String mime = "image/*";
        if (wrapper.kind == 2) {
            mime = "video/*";
        } else if (wrapper.kind == 3) {
            mime = "audio/*";
        }
        documentLauncher.a(mime);
    }

    @Override
    public void onDestroyView() {
        // The inherited flag is set before the launchers get their b call; the null checks are
        // needed because only one launcher was registered.
        pendingPermissionAction = true;
        if (imageLauncher != null) {
            imageLauncher.b();
        }
        if (mixedLauncher != null) {
            mixedLauncher.b();
        }
        if (documentLauncher != null) {
            documentLauncher.b();
        }
        if (mediaLauncher != null) {
            mediaLauncher.b();
        }
    }
}
