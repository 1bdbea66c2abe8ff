/*
 * Makes the agreement text clickable on three screens, and the type code decides which screen it
 * belongs to. Type 0 opens the invitation agreement from InvitationActivity, type 1 opens the VIP
 * agreement from MembershipActivity, and any other value opens the recharge agreement from
 * WalletActivity. The activity passed in must match the type, or the cast throws. All three types
 * draw the link the same way.
 */
package app.callback

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.auth.LegalLinks
import com.obdavio.qinghuan.assets.MembershipActivity
import com.obdavio.qinghuan.assets.WalletActivity
import com.obdavio.qinghuan.invite.InvitationActivity

/**
 * Clickable agreement link in InvitationActivity, MembershipActivity or WalletActivity.
 */
class AgreementSpan(
    private val activity: AppCompatActivity,
    private val type: Int
) : ClickableSpan() {
    /**
     * The activity is cast only at click time, so a mismatched type and activity fails here rather
     * than when the span is built.
     */
    override fun onClick(widget: View) {
        when (type) {
            0 -> LegalLinks.openLegalByTitle(activity as InvitationActivity, "邀请协议", null)
            1 -> LegalLinks.openLegalByTitle(activity as MembershipActivity, "VIP协议", null)
            else -> {
                val activity = activity as WalletActivity
                // Only the wallet passes an agreement URL, and it is null while rechargeCatalog is
                // unset; the other branches always pass null.
                LegalLinks.openLegalByTitle(activity, "充值协议", activity.rechargeCatalog?.rechargeAgreementUrl)
            }
        }
    }

    /**
     * Every branch sets the same paint. super runs first because it applies the default link color
     * and underline, and the assignments after it override both.
     */
    override fun updateDrawState(paint: TextPaint) {
        when (type) {
            0 -> {
                super.updateDrawState(paint)
                paint.color = Color.parseColor("#D92F79")
                paint.isUnderlineText = false
                paint.isFakeBoldText = true
            }
            1 -> {
                super.updateDrawState(paint)
                paint.color = Color.parseColor("#D92F79")
                paint.isUnderlineText = false
                paint.isFakeBoldText = true
            }
            else -> {
                super.updateDrawState(paint)
                paint.color = Color.parseColor("#D92F79")
                paint.isUnderlineText = false
                paint.isFakeBoldText = true
            }
        }
    }
}
