/*
 * Supplies MembershipActivity's callbacks and objects by mode: 0 reloads, 1 and 2 return a new API
 * client and a new session store, and any other mode builds a PaymentPoller.
 */
package app.callback3;

import app.auth.AuthSessionStore;

import com.obdavio.qinghuan.assets.MembershipActivity;
import com.obdavio.qinghuan.network.QinghuanApiClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MembershipAction implements Function0 {
    public final int mode;
    public final MembershipActivity activity;

    public MembershipAction(MembershipActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                activity.reload();
                return Unit.INSTANCE;
            case 1:
                return new QinghuanApiClient(activity);
            case 2:
                return new AuthSessionStore(activity);
            default:
                // The poller receives the activity's own client and session store through getValue
                // rather than new ones, so it works with the same instances the activity uses.
                return new PaymentPoller(activity, (QinghuanApiClient) activity.apiClient.getValue(),
                        (AuthSessionStore) activity.sessionStore.getValue());
        }
    }
}
