/*
 * Handles the outcome of one HTTP attempt made by a RemoteImageFetcher. Failures start a fresh
 * attempt until a cap is reached, rejected responses fail the load once, and accepted bodies are
 * wrapped in a size-limited stream and passed to Glide. Every check of the fetcher's cancelled
 * flag and active call happens under the fetcher's lock.
 */
package app.glide

import okhttp3.Call
import okhttp3.Callback as HttpCallback
import okhttp3.OkHttpClient
import okhttp3.Response
import com.bumptech.glide.load.data.DataFetcher
import java.io.IOException
import java.io.InputStream

/**
 * 图片响应回调，处理 Glide 图片加载的 HTTP 响应。
 *
 * 根据响应状态（成功/失败/需重试）管理数据流和重试逻辑。
 */
internal class ImageResponseCallback : HttpCallback {
    /**
     * The lateinit fields are assigned by RemoteImageFetcher.loadWithClient before the call is
     * enqueued.
     */
    lateinit var owner: RemoteImageFetcher
    lateinit var client: OkHttpClient
    lateinit var callback: DataFetcher.DataCallback<in InputStream>
    var retryCount = 0

    override fun onFailure(call: Call, error: IOException) {
        val retryRequired = synchronized(owner.lock) {
            // A callback for a call that is no longer the active one, or that arrives after a
            // cancel, is dropped without reporting anything.
            if (owner.cancelled || owner.activeCall !== call) {
                return
            }
            owner.activeCall = null
            // Attempts start at 1, so failures of attempts 1 and 2 lead to a retry and the third
            // failure is final: at most three requests.
            if (retryCount < 3) {
                true
            } else {
                owner.cancelled = true
                false
            }
        }

        if (retryRequired) {
            // The retry runs outside the lock and reuses the same client, so a low-priority load
            // stays on the prefetch client.
            owner.loadWithClient(callback, retryCount + 1, client)
            return
        }

        callback.onLoadFailed(error)
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body
        // A length of -1 means unknown and is bounded later by SizeLimitedInputStream. A declared
        // length must lie in 1..20,971,520 (20 MiB), so an empty body or a 30 MB body is rejected
        // before reading.
        val contentLength = body?.contentLength() ?: -1L
        val contentType = body?.contentType()?.type
        // Only the top-level type is compared to "image", so any image subtype is accepted.
        val isImage = contentType == "image"

        if (!response.isSuccessful || body == null ||
            (contentLength != -1L && contentLength !in 1..20_971_520L) ||
            !isImage
        ) {
            response.close()

            // The fetcher is marked cancelled before the failure is reported, so a later cancel or
            // stray callback finds nothing left to do.
            synchronized(owner.lock) {
                if (owner.cancelled) {
                    return
                }

                owner.cancelled = true
                owner.activeCall = null
                callback.onLoadFailed(IOException("Image request was rejected"))
            }
            return
        }

        synchronized(owner.lock) {
            if (owner.cancelled) {
                response.close()
                return
            }

            // Keeping the body lets cancel or cleanup hand it off later. Clearing activeCall turns
            // any later failure callback for this call into a no-op.
            owner.activeResponse = body
            owner.activeCall = null

            val limitedStream = SizeLimitedInputStream(
                source = body.byteStream(),
            )

            // onDataReady runs while the lock is held, so a concurrent cancel waits until Glide
            // has received the stream.
            callback.onDataReady(limitedStream)
        }
    }
}
