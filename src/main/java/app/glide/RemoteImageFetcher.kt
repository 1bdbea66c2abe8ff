/*
 * A Glide DataFetcher that downloads one remote image URL as an InputStream. loadData picks a
 * client by priority, and loadWithClient builds a GET request, registers the call as active and
 * enqueues an ImageResponseCallback, which may call loadWithClient again to retry. lock guards
 * activeCall, activeResponse and cancelled, which that callback also reads and writes. cancel sets
 * the flag and passes any live call or body to a shared background thread.
 */
package app.glide

import app.network.RequestOwner
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import app.tasks.TaskRunnable
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executors

/**
 * 远程图片获取器，通过 HTTP 加载远程图片。
 *
 * 由 [RemoteImageModelLoader] 创建，低优先级请求使用预取客户端。
 */
internal class RemoteImageFetcher(
    private val interactiveClient: OkHttpClient,
    private val requestUrl: String,
    private val prefetchClient: OkHttpClient,
) : DataFetcher<InputStream>, RequestOwner {

    /**
     * Monitor shared with ImageResponseCallback; every access to the three fields below goes
     * through it.
     */
    internal val lock = Any()

    /**
     * The call in flight; it is cleared when its response or failure arrives, or on cancel.
     */
    internal var activeCall: Call? = null

    /**
     * The body handed to Glide, kept so that cancel can pass it on for release.
     */
    internal var activeResponse: ResponseBody? = null

    /**
     * No shown code resets this to false, so once cleanup or cancel has run, the instance serves
     * no further load.
     */
    internal var cancelled = false

    override fun getDataSource(): DataSource = DataSource.REMOTE

    override fun getDataClass(): Class<InputStream> = InputStream::class.java

    override fun cleanup() {
        // Glide calls cleanup once the data has been consumed; routing it through cancel handles
        // the stored body the same way.
        cancel()
    }

    override fun cancel() {
        // Both fields are taken and cleared under the lock, so a concurrent callback cannot store
        // a call or body after they have been collected.
        val (call, response) = synchronized(lock) {
            cancelled = true
            val currentCall = activeCall
            val currentResponse = activeResponse
            activeCall = null
            activeResponse = null
            currentCall to currentResponse
        }

        // There is nothing to hand off, e.g. a cancel before any request or after a failed one.
        if (call == null && response == null) {
            return
        }

        // The collected call and body go to a TaskRunnable on the single-thread loadExecutor
        // instead of being handled on the caller's thread.
        loadExecutor.execute(
            TaskRunnable(this, call, response),
        )
    }

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        // Priority.LOW selects prefetchClient and every other priority selects interactiveClient;
        // the first attempt is numbered 1.
        loadWithClient(callback, 1, if (priority == Priority.LOW) prefetchClient else interactiveClient)
    }

    /**
     * 使用指定的 HTTP 客户端加载图片数据。
     *
     * @param callback 数据回调
     * @param retryCount 当前尝试次数（从 1 开始）
     * @param client HTTP 客户端实例
     */
    internal fun loadWithClient(
        callback: DataFetcher.DataCallback<in InputStream>,
        retryCount: Int,
        client: OkHttpClient,
    ) {
        // Any exception while building the request becomes an onLoadFailed call instead of being
        // thrown into Glide.
        val requestResult = runCatching {
            val builder = Request.Builder()
            builder.url(requestUrl)
            builder.get()
            builder.header("Accept", "image/*")
            builder.build()
        }
        val requestFailure = requestResult.exceptionOrNull()

        if (requestFailure != null) {
            callback.onLoadFailed(IOException("Invalid image request"))
            return
        }

        // The call is created outside the lock but enqueued only if no cancel has happened in the
        // meantime.
        val call = client.newCall(requestResult.getOrThrow())
        val shouldEnqueue = synchronized(lock) {
            if (cancelled) {
                false
            } else {
                activeCall = call
                true
            }
        }

        if (!shouldEnqueue) {
            // A cancel came first, so the unused call is cancelled and no result is reported.
            call.cancel()
            return
        }

        // A new handler for each attempt carries that attempt's number, so onFailure can decide
        // whether to retry.
        call.enqueue(
            ImageResponseCallback().also { handler ->
                handler.owner = this
                handler.callback = callback
                handler.retryCount = retryCount
                handler.client = client
            },
        )
    }

    private companion object {
        /**
         * Shared by every fetcher instance; its tasks run one at a time in submission order.
         */
        val loadExecutor = Executors.newSingleThreadExecutor(
            NamedThreadFactory(0),
        )
    }
}
