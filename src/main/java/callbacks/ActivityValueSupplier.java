/*
 * Lazily supplies values the gift store needs, chosen by mode. Depending on mode it returns the
 * cached person named by the "person_id" extra, a new API client, a new gift repository, the
 * gender of the stored session's user, or the "call_overlay" extra as a Boolean. Clients and
 * repositories are built fresh on every invoke, so sharing one instance relies on the caller
 * caching the result.
 */
package callbacks;

import com.obdavio.qinghuan.gift.GiftStoreActivity;
import com.obdavio.qinghuan.network.AuthSession;
import com.obdavio.qinghuan.network.AuthUser;
import com.obdavio.qinghuan.network.QinghuanApiClient;

import kotlin.jvm.functions.Function0;

import sollatix.PersonCache;

public final class ActivityValueSupplier implements Function0 {
    public final GiftStoreActivity activity;
    public final int mode;

    public ActivityValueSupplier(GiftStoreActivity giftStoreActivity, int i) {
        this.mode = i;
        this.activity = giftStoreActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.mode;
        GiftStoreActivity giftStoreActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = GiftStoreActivity.DEFAULT_INDEX;
                // Looks the person up by the intent extra on each call, so the result reflects the
                // cache at the time of invoke.
                return PersonCache.INSTANCE.getPerson(giftStoreActivity.getIntent().getStringExtra("person_id"));
            case 1:
                int i3 = GiftStoreActivity.DEFAULT_INDEX;
                return new QinghuanApiClient(giftStoreActivity);
            case 2:
                int i4 = GiftStoreActivity.DEFAULT_INDEX;
                return new GiftRepository(giftStoreActivity);
            case 3:
                int i5 = GiftStoreActivity.DEFAULT_INDEX;
                // Reads the stored session from storage each time; with no session, or a session
                // without a user, the result is null.
                AuthSession loadSession = new app.auth.AuthSessionStore(giftStoreActivity).loadSession();
                if (loadSession != null) {
                    AuthUser user = loadSession.getUser();
                    if (user != null) {
                        return user.getGender();
                    }
                    return null;
                }
                return null;
            default:
                int i6 = GiftStoreActivity.DEFAULT_INDEX;
                // Defaults to false when the launching intent carries no "call_overlay" extra.
                return Boolean.valueOf(giftStoreActivity.getIntent().getBooleanExtra("call_overlay", false));
        }
    }
}
