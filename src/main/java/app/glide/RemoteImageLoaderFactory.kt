/*
 * A Glide factory that builds RemoteImageModelLoader instances for GlideUrl models. Every loader
 * it builds shares the same two lazily created HTTP clients.
 */
package app.glide

import android.content.Context
import okhttp3.OkHttpClient
import app.tasks.ValueSupplier
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import java.io.InputStream

/**
 * 远程图片加载器工厂，创建远程图片的模型加载器。
 */
class RemoteImageLoaderFactory(
    context: Context,
) : ModelLoaderFactory<GlideUrl, InputStream> {

    private val appContext: Context = context.applicationContext

    /**
     * Each client is created on the first build and then reused; SYNCHRONIZED mode creates only
     * one instance even if build runs on several threads.
     */
    private val interactiveClient: Lazy<Any?> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, ValueSupplier(3))

    private val prefetchClient: Lazy<Any?> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, ValueSupplier(4))

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> {
        // The lazy values are typed Any? and cast here, so a supplier that returns a value of
        // another type throws ClassCastException at build time.
        return RemoteImageModelLoader(
            appContext = appContext,
            interactiveClient = interactiveClient.value as OkHttpClient,
            prefetchClient = prefetchClient.value as OkHttpClient,
        )
    }

    override fun teardown() {
        // 无需释放资源
    }
}
