package app.tasks

import android.app.ActivityManager
import app.auth.CryptoUtil
import com.obdavio.qinghuan.network.QinghuanHttpClientFactory
import core.AppContextHolder

/**
 * Lazy initializer whose value depends on kind. 3 and 4: the HTTP clients of the remote image
 * loader (interactive and prefetch). 11: whether the process runs under a test harness, where the
 * splash screen does not launch on its own. 12: the app's installation id.
 */
class ValueSupplier(val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        3, 4 -> QinghuanHttpClientFactory.create()
        11 -> ActivityManager.isRunningInUserTestHarness()
        12 -> CryptoUtil.installationId(AppContextHolder.appContext)
        else -> throw IllegalArgumentException("ValueSupplier kind $kind")
    }
}
