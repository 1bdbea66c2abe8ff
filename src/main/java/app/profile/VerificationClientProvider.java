/*
 * A factory for the verification screen: mode 0 returns a new API client and any other mode a new
 * auth session store, both built on the activity.
 */
package app.profile;

import app.auth.AuthSessionStore;

import com.obdavio.qinghuan.network.QinghuanApiClient;
import com.obdavio.qinghuan.profile.VerificationActivity;

import kotlin.jvm.functions.Function0;

public final class VerificationClientProvider implements Function0 {

    public final int mode;
    public final VerificationActivity activity;

    public VerificationClientProvider(VerificationActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        VerificationActivity activity = this.activity;
        // A new object is created on every call, so the result should be kept by the caller if it
        // must be shared.
        switch (mode) {
            case 0: {
                int flag = VerificationActivity.DEFAULT_FLAG;
                return new QinghuanApiClient(activity);
            }
            default: {
                int flag = VerificationActivity.DEFAULT_FLAG;
                return new AuthSessionStore(activity);
            }
        }
    }
}
