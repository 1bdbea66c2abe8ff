package app.feed

import android.widget.Toast
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.ConversationPage
import com.obdavio.qinghuan.network.MessageMutationResult
import com.obdavio.qinghuan.network.MessageSummary
import com.obdavio.qinghuan.network.RemoteConversation

/**
 * Results for the Messages tab, chosen by kind: 0 the conversation list, 1 the notice summary,
 * 2 a cached list merged with local read positions, 3 marking every notice read.
 */
class ConversationResultHandler(
    private val owner: ConversationViewModel,
    private val kind: Int,
) : (Any?) -> Unit {

    fun onResult(value: Any?) = invoke(value)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val result = value as ApiResult<ConversationPage>
                // The client hands the page on sorted (pinned, newest, person) by the first commit's comparators.
                owner.onConversationsLoaded(
                    when (result) {
                        is ApiResult.Success -> ApiResult.Success(result.value.conversations)
                        is ApiResult.Failure -> result
                    },
                )
            }
            1 -> owner.onSummaryLoaded(value as ApiResult<MessageSummary>)
            2 -> owner.onConversationsLoaded(ApiResult.Success(value as List<RemoteConversation>))
            else -> {
                val result = value as ApiResult<MessageMutationResult>
                owner.markingRead = false
                owner.binding.readAllButton.isEnabled = true
                when (result) {
                    is ApiResult.Success -> {
                        owner.onSummaryLoaded(ApiResult.Success(result.value.summary))
                        // Reading everything also reads the chats, so the list is fetched again.
                        owner.reload()
                    }
                    is ApiResult.Failure -> Toast.makeText(owner.activity, result.error.userMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
