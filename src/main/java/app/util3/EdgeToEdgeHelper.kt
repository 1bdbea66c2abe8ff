package app.util3

import android.content.Context
import android.content.Intent
import android.util.Log
import app.dispatch.DispatchHolder
import android.view.Window
import androidx.core.view.WindowCompat
import app.feed.DynamicPost
import com.obdavio.qinghuan.main.DynamicImageViewerActivity

/**
 * Edge-to-edge window setup and the log calls shared across the app.
 */
object EdgeToEdgeHelper {
    /** decorFits false draws the content behind the system bars; insets are handled by the views. */
    @JvmStatic
    fun applyEdgeToEdge(window: Window, decorFits: Boolean) =
        WindowCompat.setDecorFitsSystemWindows(window, decorFits)

    @JvmStatic
    fun setEdgeToEdge(window: Window, decorFits: Boolean) = applyEdgeToEdge(window, decorFits)

    @JvmStatic
    fun setDecorFits(window: Window, decorFits: Boolean) = applyEdgeToEdge(window, decorFits)

    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, decorFits: Boolean) = applyEdgeToEdge(window, decorFits)

    @JvmStatic
    fun clampViewVertical(window: Window, decorFits: Boolean) = applyEdgeToEdge(window, decorFits)

    @JvmStatic
    fun debug(tag: String, message: String?) { Log.d(tag, message.orEmpty()) }

    @JvmStatic
    fun logDebug(tag: String, message: String?) { Log.d(tag, message.orEmpty()) }

    @JvmStatic
    fun info(tag: String, message: String?) { Log.i(tag, message.orEmpty()) }

    @JvmStatic
    fun warn(tag: String, message: String?) { Log.w(tag, message.orEmpty()) }

    @JvmStatic
    fun logWarn(tag: String, message: String?) { Log.w(tag, message.orEmpty()) }

    @JvmStatic
    fun error(tag: String, error: Throwable?) { Log.e(tag, error?.message.orEmpty(), error) }

    @JvmStatic
    fun error(tag: String, message: String?, error: Throwable?) { Log.e(tag, message.orEmpty(), error) }

    @JvmStatic
    fun logError(tag: String, error: Throwable?) { Log.e(tag, error?.message.orEmpty(), error) }

    @JvmStatic
    fun exception(tag: String, error: Throwable?) { Log.e(tag, error?.message.orEmpty(), error) }

    @JvmStatic
    fun logException(tag: String, error: Throwable?) { Log.e(tag, error?.message.orEmpty(), error) }

    /** Opens the post's images in DynamicImageViewerActivity, from the first image. */
    fun openPost(context: Context, post: DynamicPost) {
        DynamicImageViewerActivity.openPosts[post.id] = post
        context.startActivity(Intent(context, DynamicImageViewerActivity::class.java).putExtra("post_id", post.id))
    }

    fun showPost(context: Context, post: DynamicPost) = openPost(context, post)

    /**
     * The pending stat records of the Alipay SDK (a service that can't be had here), kept as the
     * [[key, value], ...] JSON that DispatchHolder reads and writes; an empty map when none.
     */
    @JvmStatic
    fun load(context: Context): DispatchHolder = DispatchHolder(
        context.getSharedPreferences("alipay_stat_record_pref", Context.MODE_PRIVATE).getString("records", null)
    )
}
