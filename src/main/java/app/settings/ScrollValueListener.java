/*
 * Stores each horizontal scroll change of a view into the activity's scrollPositions slot for
 * index.
 */
package app.settings;

import android.view.View;

import com.obdavio.qinghuan.settings.BeautySettingsActivity;

/** 记录横向滚动位置到 scrollPositions[index]。 */
public final class ScrollValueListener implements View.OnScrollChangeListener {
    public final BeautySettingsActivity activity;
    public final int index;

    public ScrollValueListener(BeautySettingsActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onScrollChange(View view, int i, int j, int k, int l) {
        // i is the new scrollX. index must lie within scrollPositions, or this throws
        // ArrayIndexOutOfBoundsException.
        activity.scrollPositions[index] = i;
    }
}
