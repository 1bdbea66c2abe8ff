/*
 * Holds a shared config object, builds agreement text with tappable links, and opens the legal
 * content screen. setConfig stores a config only if it still has more than five seconds to live.
 * getValidConfig checks the same margin and clears the stored value once it fails. Both read the
 * clock before taking the lock on the object. openLegalByTitle maps a title to an AgreementType
 * and then goes through openLegalPage.
 */
package app.auth

import android.content.Context
import android.content.Intent
import android.text.SpannableString
import com.obdavio.qinghuan.auth.LegalContentActivity
import com.obdavio.qinghuan.network.OneClickRuntimeConfig

internal object LegalLinks {
    private var config: OneClickRuntimeConfig? = null

    // A config that expires within the next five seconds counts as expired and is dropped.
    fun getValidConfig(): OneClickRuntimeConfig? =
        (System.currentTimeMillis() / 1000L).let { nowSec ->
            synchronized(this) {
                val local = config
                val valid = local?.takeIf { it.expiresAtSeconds > nowSec + 5L }
                // After it is cleared, every later call returns null until setConfig stores a new
                // value. For example, expiresAtSeconds 1005 with now 1000 fails, because 1005 is
                // not greater than 1005.
                if (valid == null) config = null
                valid
            }
        }

    fun createLinkedText(
        text: String,
        onServiceClick: () -> Any?,
        onPrivacyClick: () -> Any?,
        color: Int,
    ): SpannableString = SpannableString(text).apply {
        // Only the first occurrence of each phrase gets a span, and the text must contain both
        // phrases. The end is start + 4 because each phrase is four characters long.
        setSpan(ColoredClickableSpan(color, onServiceClick), text.indexOf("服务协议"), text.indexOf("服务协议") + 4, 33)
        setSpan(ColoredClickableSpan(color, onPrivacyClick), text.indexOf("隐私政策"), text.indexOf("隐私政策") + 4, 33)
    }

    fun openLegalPage(context: Context, type: AgreementType, url: String?) {
        context.startActivity(Intent(context, LegalContentActivity::class.java).putExtra("legal_kind", type.name).apply {
            // A null or blank url leaves the extra absent, so the screen receives only the kind
            // name.
            if (!url.isNullOrBlank()) putExtra("legal_url", url)
        })
    }

    @JvmStatic
    fun openLegalByTitle(context: Context, title: String, url: String?) {
        // The checks run in order and the first match wins, so "隐私充值" gives PRIVACY. A title that
        // matches none of them falls back to SERVICE.
        openLegalPage(
            context,
            when {
                title.contains("隐私") -> AgreementType.PRIVACY
                title.contains("充值") -> AgreementType.RECHARGE
                title.contains("防诈骗") -> AgreementType.FRAUD
                title.contains("社区规范") -> AgreementType.COMMUNITY
                title.contains("VIP") || title.contains("会员") -> AgreementType.VIP
                title.contains("邀请") -> AgreementType.INVITE
                else -> AgreementType.SERVICE
            },
            url,
        )
    }

    fun setConfig(value: OneClickRuntimeConfig) {
        val nowSec = System.currentTimeMillis() / 1000L
        synchronized(this) {
            // Throws IllegalArgumentException for a value too close to expiry, and the stored
            // config stays unchanged.
            require(value.expiresAtSeconds > nowSec + 5L)
            config = value
        }
    }
}
