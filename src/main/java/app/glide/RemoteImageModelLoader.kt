/*
 * Turns a GlideUrl into a RemoteImageFetcher only when the app endpoint validates as READY and the
 * URL passes TrustedQinghuanUrlPolicy against the normalized base URL. Otherwise Glide gets no
 * load data from this loader.
 */
package app.glide

import android.content.Context
import lf.ActivityUtils
import app.endpoint.EndpointState
import okhttp3.OkHttpClient
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy
import java.io.InputStream

/**
 * 远程图片模型加载器，实现 Glide 的 {@link ModelLoader} 接口。
 *
 * 将远程 GlideUrl 模型转换为 {@link RemoteImageFetcher}，
 * 在加载前校验端点状态，未就绪或非法地址不加载。
 */
internal class RemoteImageModelLoader(
    private val appContext: Context,
    private val interactiveClient: OkHttpClient,
    private val prefetchClient: OkHttpClient,
) : ModelLoader<GlideUrl, InputStream> {

    /**
     * Accepts every GlideUrl; filtering happens in buildLoadData, which can still return null.
     */
    override fun handles(model: GlideUrl): Boolean = true

    override fun buildLoadData(
        model: GlideUrl,
        width: Int,
        height: Int,
        options: Options,
    ): ModelLoader.LoadData<InputStream>? {
        // The endpoint is validated again on every call, so a change in its state affects the next
        // load without rebuilding the loader.
        val validation = ActivityUtils.validateEndpoint(appContext)
        val requestUrl = model.toStringUrl()
        // Both checks must pass; e.g. any URL yields null while the endpoint state is not READY.
        return if (validation.state == EndpointState.READY &&
            TrustedQinghuanUrlPolicy.isSafeRemoteImageUrl(
                requestUrl,
                validation.normalizedBaseUrl,
            )
        ) {
            // Each accepted model gets a new fetcher, because a fetcher stays cancelled after its
            // cleanup.
            ModelLoader.LoadData(
                model,
                RemoteImageFetcher(
                    interactiveClient = interactiveClient,
                    requestUrl = requestUrl,
                    prefetchClient = prefetchClient,
                ),
            )
        } else {
            // Returning null tells Glide that this loader cannot load the model.
            null
        }
    }
}
