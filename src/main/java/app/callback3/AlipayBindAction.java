/*
 * Runs one of several AlipayBindActivity steps chosen by mode: 0 returns a new API client for the
 * activity, 1 refreshes the status, 2 starts a binding prepare request, and any other value
 * finishes the activity. Steps that only have side effects return Unit.INSTANCE so the result
 * still fits Function0.
 */
package app.callback3;

import com.obdavio.qinghuan.assets.AlipayBindActivity;
import com.obdavio.qinghuan.network.AlipayBindingStatus;
import com.obdavio.qinghuan.network.QinghuanApiClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AlipayBindAction implements Function0 {
    public final int mode;
    public final AlipayBindActivity activity;

    public AlipayBindAction(AlipayBindActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                return new QinghuanApiClient(activity);
            case 1:
                activity.refreshStatus();
                return Unit.INSTANCE;
            case 2:
                // 仅在未处于准备中且绑定状态已就绪时发起准备请求
                if (!activity.getBusy()) {
                    // A null or not-ready status makes the call do nothing, leaving busy and
                    // generation unchanged.
                    AlipayBindingStatus status = activity.getBindingStatus();
                    if (status != null && status.getReady()) {
                        // Each prepare request takes a fresh id from generation, and the callback
                        // receives that id.
                        int id = activity.getGeneration() + 1; activity.setGeneration(id);
                        // busy is set before the request goes out, so another invocation
                        // while it is running does nothing.
                        activity.setBusy(true);
                        // The error is cleared and the screen rendered before the request, so the
                        // screen shows the busy state without the previous error while it waits.
                        activity.setErrorMessage("");
                        activity.renderContent();
                        // The callback gets the new id and mode 0; for example, generation 4 gives
                        // id 5.
                        activity.getApiClient()
                                .prepareAlipayBinding(new AlipayBindCallback(activity, id, 0));
                    }
                }
                return Unit.INSTANCE;
            default:
                activity.finish();
                return Unit.INSTANCE;
        }
    }
}
