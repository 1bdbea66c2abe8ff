package app.feed

import android.widget.Toast
import app.util3.ExceptionReporter
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.DynamicLikeResult

/**
 * The answer to a like tap on a dynamic post: the button is enabled again, the post takes the
 * server's liked state and count (the state before the tap stays on failure), and the feed redraws.
 */
class DynamicLikeCallback(
    private val binding: ExceptionReporter,
    private val post: DynamicPost,
    private val wasLiked: Boolean,
    private val controller: DynamicFeedController,
) : (ApiResult<DynamicLikeResult>) -> Unit {
    override fun invoke(result: ApiResult<DynamicLikeResult>) {
        binding.likeButton.isEnabled = true
        when (result) {
            is ApiResult.Success -> {
                post.liked = result.value.liked ?: !wasLiked
                result.value.likeCount?.let { post.baseLikes = it }
            }
            is ApiResult.Failure -> {
                post.liked = wasLiked
                Toast.makeText(controller.activity, result.error.userMessage, Toast.LENGTH_SHORT).show()
            }
        }
        controller.render()
    }
}
