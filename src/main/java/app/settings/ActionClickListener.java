/*
 * Dialog button listener that runs the stored Function0 on click; both index branches invoke it
 * the same way, and neither the dialog nor the button id i is read.
 */
package app.settings;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

/** AlertDialog 按钮监听：执行传入的回调。 */
public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int index;
    public final Function0 devPolicyUrl;

    public ActionClickListener(int index, Function0 devPolicyUrl) {
        this.index = index;
        this.devPolicyUrl = devPolicyUrl;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (index) {
            case 0:
                devPolicyUrl.invoke();
                return;
            default:
                devPolicyUrl.invoke();
                return;
        }
    }
}
