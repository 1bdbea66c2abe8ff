package app.util3

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.obdavio.qinghuan.ui.HeartbeatImageView

/**
 * The views of one feed row, filled in after inflation: a home person card (root ... personName)
 * or a dynamic post row (likeButton). Each screen sets only the views its row has.
 */
open class ExceptionReporter {
    lateinit var root: View
    lateinit var container: FrameLayout
    lateinit var cityPill: TextView
    lateinit var goddessPill: TextView
    lateinit var greetButton: HeartbeatImageView
    lateinit var onlinePill: TextView
    lateinit var personBio: TextView
    lateinit var personImage: ImageView
    lateinit var personName: TextView
    lateinit var likeButton: View
}
