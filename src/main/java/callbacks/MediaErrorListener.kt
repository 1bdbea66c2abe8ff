/*
 * Handles MediaPlayer errors for one of three owners, chosen by kind. For a gift overlay queue it
 * falls back to the static card. For a gift animation activity it finishes and clears the frame.
 * For a preferences screen it releases the player and shows a toast.
 */
package callbacks

import android.media.MediaPlayer
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.obdavio.qinghuan.gift.GiftAnimationActivity
import com.obdavio.qinghuan.settings.SocialPreferencesActivity
import java.io.File

class MediaErrorListener : MediaPlayer.OnErrorListener {
    val kind: Int
    val target: Any
    val payload: Any

    constructor(activity: GiftAnimationActivity, layout: FrameLayout, view: TextView) {
        kind = 1
        target = activity
        payload = layout
    }

    constructor(target: Any, payload: Any, kind: Int) {
        this.kind = kind
        this.target = target
        this.payload = payload
    }

    /**
     * Each branch returns true, so MediaPlayer treats the error as handled and does not call its
     * completion listener.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        return when (kind) {
            0 -> { (target as GiftOverlayQueue).showFallbackCard(payload as GiftPayload); true }
            1 -> { val a = target as GiftAnimationActivity; val frame = payload as FrameLayout
                a.finishAndClear(frame); true }
            else -> { val a = target as SocialPreferencesActivity; val f = payload as File
                a.releasePlayer(mp!!, f)
                Toast.makeText(a, "平台语音播放失败", Toast.LENGTH_SHORT).show(); true }
        }
    }
}
