/*
 * A factory used by the profile screen. Mode 0 returns an API client, mode 1 an auth session
 * store, and any other mode a session gate, each built with the activity as its context.
 */
package app.profile;

import app.auth.AuthSessionStore;
import app.auth.SessionGate;

import com.obdavio.qinghuan.network.QinghuanApiClient;
import com.obdavio.qinghuan.profile.MyProfileActivity;

import kotlin.jvm.functions.Function0;

public final class ProfileClientProvider implements Function0 {

    public final int mode;
    public final MyProfileActivity activity;

    public ProfileClientProvider(MyProfileActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        MyProfileActivity activity = this.activity;
        // Each call constructs a new instance, so a caller that needs one shared object must keep
        // the first result itself.
        switch (mode) {
            case 0: {
                int page = MyProfileActivity.DEFAULT_PAGE;
                return new QinghuanApiClient(activity);
            }
            case 1: {
                int page = MyProfileActivity.DEFAULT_PAGE;
                return new AuthSessionStore(activity);
            }
            default: {
                int page = MyProfileActivity.DEFAULT_PAGE;
                return new SessionGate(activity);
            }
        }
    }
}
