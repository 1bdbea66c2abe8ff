/*
 * Handles the two ways of supplying a document photo for one side in RechargeWarningActivity. Mode
 * 0 opens the media picker. Any other mode takes a camera photo, and asks for the camera
 * permission first when it has not been granted.
 */
package app.callback3;

import androidx.core.content.ContextCompat;

import app.glide.PickedMediaUtils;
import app.ui.widget.PermissionType;
import com.obdavio.qinghuan.assets.RechargeWarningActivity;
import app.util.ActivityUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CameraPermissionAction implements Function0 {
    public final int mode;
    public final RechargeWarningActivity activity;
    public final String side;

    public CameraPermissionAction(RechargeWarningActivity activity, String side, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.side = side;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                // The picker's callback gets the same side, so the chosen file is tied to the side
                // that was asked for.
                PickedMediaUtils.INSTANCE.launchPicker(activity, 1, new RechargeDocumentCallback(activity, side, 0));
                return Unit.INSTANCE;
            default:
                // The side is stored before either branch, so the camera result handler can read
                // it back later.
                activity.setCameraSide(side);
                // 已有相机权限则直接拍照，否则先申请权限
                if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == 0) {
                    activity.launchCamera(side);
                } else {
                    ActivityUtils.requestPermission(activity, PermissionType.CAMERA_DOCUMENT,
                            new RechargeWarningAction(activity, 1));
                }
                return Unit.INSTANCE;
        }
    }
}
