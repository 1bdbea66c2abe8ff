/*
 * Runs one of three steps for CoinDetailActivity by mode. Mode 0 returns a new API client, and 1
 * loads the page after those already loaded. Any other mode does the same as 1 unless the log list
 * is empty.
 */
package app.callback3;

import com.obdavio.qinghuan.assets.CoinDetailActivity;
import com.obdavio.qinghuan.network.QinghuanApiClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CoinDetailAction implements Function0 {
    public final int mode;
    public final CoinDetailActivity activity;

    public CoinDetailAction(CoinDetailActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                return new QinghuanApiClient(activity);
            case 1:
                // For example, with loadedCount 2 this requests page 3.
                activity.loadPage(activity.getLoadedCount() + 1);
                return Unit.INSTANCE;
            default:
                // 列表为空时从第一页开始加载
                activity.loadPage(!activity.getLogs().isEmpty() ? 1 + activity.getLoadedCount() : 1);
                return Unit.INSTANCE;
        }
    }
}
