/*
 * Shows one image of a feed post in an ImageView. It prefers local files, then remote URLs, then
 * the post's bundled resource, and falls back to the app logo whenever a step cannot produce an
 * image.
 */
package app.feed

import android.graphics.BitmapFactory
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy
import app.endpoint.EndpointState
import app.qinghuan.share.ShareHelper
import lf.ActivityUtils
import java.io.File

object PostImageBinder {
    /**
     * The page is clamped into range, so page 5 of three images shows index 2 and a negative page
     * shows index 0. Local files are decoded for bounds only first, then the sample size doubles
     * until both sides fit within 1200. For example, a 4000x3000 image tries 1, 2, then 4 and is
     * decoded at 1000x750.
     */
    @JvmStatic
    fun bindPostImage(iv: ImageView, post: DynamicPost, page: Int) { val portablePaths = post.localImagePaths; val remoteUrls = post.remoteImageUrls; if (portablePaths.isNotEmpty()) { val file = File(portablePaths[page.coerceIn(portablePaths.indices)]); val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeFile(file.absolutePath, opts); var sampleSize = 1; val maxDim = 1200; while (opts.outWidth / sampleSize > maxDim || opts.outHeight / sampleSize > maxDim) sampleSize *= 2; val decodedPortable = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sampleSize }); if (decodedPortable != null) iv.setImageBitmap(decodedPortable) else iv.setImageResource(R.drawable.qinghuan_app_logo); return }; if (remoteUrls.isNotEmpty()) { val url = remoteUrls[page.coerceIn(remoteUrls.indices)]; val endpoint = ActivityUtils.resolveEndpoint(iv.context.applicationContext);
                     // Remote images load only when the endpoint is READY and the URL passes the
                     // safe-image check against the normalized base URL.
                     if (!(endpoint.state == EndpointState.READY && TrustedQinghuanUrlPolicy.isSafeRemoteImageUrl(
                                 url,
                                 endpoint.normalizedBaseUrl
                             ))
                    ) {
                        iv.setImageResource(R.drawable.qinghuan_app_logo)
                        return
                    }
                    // The cache signature is built from the URL, the decoded resource is kept in
                    // the disk cache, and the logo serves as both placeholder and error image.
                    Glide.with(iv).load(url)
                        .signature(ShareHelper.buildCacheKey(iv.context, "feed", url, "")).diskCacheStrategy(
                            DiskCacheStrategy.RESOURCE
                        ).placeholder(R.drawable.qinghuan_app_logo).error(R.drawable.qinghuan_app_logo).into(iv)
        } else { iv.setImageResource(post.imageRes ?: R.drawable.qinghuan_app_logo) } }
}
