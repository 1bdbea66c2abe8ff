package androidx.activity

import app.callback.PosterTask
import callsession.ServiceOwnedRealtimeCall
import com.obdavio.qinghuan.invite.InvitationPosterActivity

/** Function that performs one of several actions on [b], selected by [a]. */
class e_2(val b: Any?, val a: Int) : () -> Unit {

    override fun invoke() {
        when (a) {
            3 -> {
                val b = this.b as InvitationPosterActivity
                // Sharing needs the drawn poster; before it exists the button does nothing. The
                // poster is written to the share file off the main thread, and the chooser opens
                // from there.
                val poster = b.posterBitmap ?: return
                b.executor.execute(PosterTask(b, poster, 2))
            }

            else -> {
                // Ends the call the foreground service owned, on the call's main thread.
                (this.b as ServiceOwnedRealtimeCall).hangUp()
            }
        }
    }
}
