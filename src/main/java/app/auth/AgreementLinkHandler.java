package app.auth;

import app.splash.RootLayoutWatcher;
import com.obdavio.qinghuan.auth.CredentialLoginActivity;
import com.obdavio.qinghuan.network.QinghuanApiClient;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Lazy initializer and agreement link action of the credential login screen, by kind: 0 the API
 * client, 1 the root layout watcher, 2 and 4 open the service agreement, 3 and 5 the privacy
 * policy.
 */
@SuppressWarnings("rawtypes")
public final class AgreementLinkHandler implements Function0 {
    public final CredentialLoginActivity activity;
    public final int kind;

    public AgreementLinkHandler(CredentialLoginActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return new QinghuanApiClient(activity);
            case 1:
                return new RootLayoutWatcher(activity);
            case 2:
            case 4:
                LegalLinks.INSTANCE.openLegalPage(activity, AgreementType.SERVICE, null);
                return Unit.INSTANCE;
            default:
                LegalLinks.INSTANCE.openLegalPage(activity, AgreementType.PRIVACY, null);
                return Unit.INSTANCE;
        }
    }
}
