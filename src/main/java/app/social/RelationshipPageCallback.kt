/*
 * Applies one page of guard relationships to the activity. It merges valid pages by id and updates
 * the paging totals, while mismatches and failures set errorMessage.
 */
package app.social

import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteGuardPage
import com.obdavio.qinghuan.social.RelationshipActivity

class RelationshipPageCallback(
    private val activity: RelationshipActivity,
    private val requestId: Long,
    private val requestToken: Int,
    private val expectedPage: Int,
) : (ApiResult<RemoteGuardPage>) -> Unit {
    override fun invoke(result: ApiResult<RemoteGuardPage>) {
        with(activity) {
        // The slot must accept this request id and the token must still equal requestSeq. A
        // response overtaken by a newer request therefore changes nothing, not even loading.
        if (!requestSlot.complete(requestId)) return@with
        if (requestToken != requestSeq || isFinishing || isDestroyed) return@with
        loading = false
        when (result) {
            is ApiResult.Success -> {
                val page = result.value
                if (page.currentPage != expectedPage || page.pageSize != 20) {
                    errorMessage = "平台返回的守护关系分页与请求不一致"
                } else {
                    for (relationship in page.relationships) {
                        relationships.put(relationship.id, relationship)
                    }
                    // Repeated ids overwrite each other. If 40 stored rows plus 20 new ones exceed
                    // a total of 45, the totals stay unchanged but the merged rows remain.
                    if (relationships.size > page.total) {
                        errorMessage = "平台返回的守护关系总数前后不一致"
                    } else {
                        totalCount = page.total
                        currentPage = page.currentPage
                        totalPages = page.lastPage
                        countKnown = true
                    }
                }
            }

            is ApiResult.Failure -> errorMessage = result.error.userMessage
        }
        renderList()
        }
    }
}
