package app.auth

import app.splash.RootLayoutWatcher
import com.obdavio.qinghuan.auth.CredentialLoginActivity
import com.obdavio.qinghuan.network.QinghuanApiClient

/**
 * Lazy initializer and agreement link action of the credential login screen, by kind: 0 the API
 * client, 1 the root layout watcher, 2 and 4 open the service agreement, 3 and 5 the privacy
 * policy.
 */
class AgreementLinkHandler(val activity: CredentialLoginActivity, val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> QinghuanApiClient(activity)
        1 -> RootLayoutWatcher(activity)
        2, 4 -> LegalLinks.openLegalPage(activity, AgreementType.SERVICE, null)
        else -> LegalLinks.openLegalPage(activity, AgreementType.PRIVACY, null)
    }
}
