package app.settings;

import android.view.View;
import android.widget.Toast;

import com.obdavio.qinghuan.sdk.beauty.QinghuanBeautyManager;
import com.obdavio.qinghuan.settings.BeautySettingsActivity;

/** 顶栏返回 / 底栏保存。 */
public final class BeautySettingsClickListener implements View.OnClickListener {
    public final int index;
    public final BeautySettingsActivity activity;

    public BeautySettingsClickListener(BeautySettingsActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (index) {
            // Index 0 saves: exiting is set before refresh and finish. Every other index goes
            // through saveAndClose rather than closing directly.
            case 0:
                activity.setExiting(true);
                QinghuanBeautyManager.INSTANCE.refresh();
                Toast.makeText(activity, "美颜参数已保存", Toast.LENGTH_SHORT).show();
                activity.finish();
                return;
            default:
                activity.saveAndClose();
                return;
        }
    }
}
