// Stand-in for the app's own API server: album photos with review states and likes, and the dynamic feed
// (posts with images, likes, comments, dismissals and paging).
package standin

import com.obdavio.qinghuan.network.DynamicCommentDeleteResult
import com.obdavio.qinghuan.network.DynamicCommentPage
import com.obdavio.qinghuan.network.DynamicCommentSubmitResult
import com.obdavio.qinghuan.network.DynamicDismissMutationResult
import com.obdavio.qinghuan.network.DynamicDismissRestoreResult
import com.obdavio.qinghuan.network.DynamicDismissSummary
import com.obdavio.qinghuan.network.DynamicLikeResult
import com.obdavio.qinghuan.network.DynamicPage
import com.obdavio.qinghuan.network.PhotoLikeResult
import com.obdavio.qinghuan.network.PhotoMutationResult
import com.obdavio.qinghuan.network.PhotoPage
import com.obdavio.qinghuan.network.PhotoUploadResult
import com.obdavio.qinghuan.network.RemoteDynamicComment
import com.obdavio.qinghuan.network.RemoteDynamicPost
import com.obdavio.qinghuan.network.RemotePhoto

internal const val MAX_PHOTOS = 9

class Comment(val id: String, val requestId: String, val postId: String, val parentId: String, val userId: Long, val content: String, val createdAt: Long) {
    val likes = linkedSetOf<Long>()
}


private fun remotePhoto(store: StandInStore, p: Photo, viewer: User) =
    RemotePhoto(p.id, p.userId.toString(), store.url(p.url), p.cover, p.status, p.likes.size, viewer.id in p.likes, p.createdAt, timeLabel(p.createdAt))

private fun ownPhotos(store: StandInStore, uid: Long) = store.photos.values.filter { it.userId == uid }

private fun ensureCover(store: StandInStore, uid: Long) {
    val mine = ownPhotos(store, uid)
    if (mine.isNotEmpty() && mine.none { it.cover }) mine.first().cover = true
}

internal fun remotePost(store: StandInStore, p: Post, viewer: User): RemoteDynamicPost {
    val a = store.users[p.userId]!!
    return RemoteDynamicPost(p.id, a.id.toString(), a.nickname, store.url(a.avatar), a.age, p.content, p.images.map { store.url(it) },
        timeLabel(p.createdAt), if (a.hideCity) "" else a.city, p.likes.size, store.comments.count { it.postId == p.id },
        viewer.id in p.likes, store.visibleOnline(a, viewer))
}

private fun remoteComment(store: StandInStore, c: Comment, viewer: User): RemoteDynamicComment {
    val a = store.users[c.userId]!!
    return RemoteDynamicComment(c.id, c.requestId, c.postId, c.parentId, a.id.toString(), a.nickname, store.url(a.avatar), c.content,
        c.likes.size, store.comments.count { it.parentId == c.id }, viewer.id in c.likes, c.userId == viewer.id, "normal", dateTimeOf(c.createdAt))
}

fun registerFeedApi(h: MutableMap<String, Handler>) {
    h.on("photos") { req ->
        val me = req.user
        val uid = req.str("user_id", "person_id")?.trim()?.takeIf { it.isNotEmpty() }?.let { req.store.user(it).id } ?: me.id
        val list = ownPhotos(req.store, uid).filter { uid == me.id || it.status == "approved" }
            .sortedWith(compareByDescending<Photo> { it.cover }.thenByDescending { it.createdAt })
        val p = Paged(list, req.page(), req.pageSize(MAX_PHOTOS))
        val m = linkedMapOf<String, Any?>("photos" to p.items.map { remotePhoto(req.store, it, me) }, "total" to p.total,
            "current_page" to p.currentPage, "last_page" to p.lastPage)
        if (uid == me.id) m["can_upload"] = list.size < MAX_PHOTOS
        m
    }
    h.on("register_photos") { req ->
        val me = req.user
        val ids = req.list("image_ids", "images", "urls")
        if (ids.isEmpty()) throw ApiError("请选择图片")
        val have = ownPhotos(req.store, me.id).size
        if (have + ids.size > MAX_PHOTOS) throw ApiError("相册最多${MAX_PHOTOS}张照片")
        val added = ids.map { raw ->
            val name = req.store.relative(raw).removePrefix("uploads/")
            val up = req.store.uploads[name] ?: throw ApiError("图片不存在，请重新上传")
            if (!up.contentType.startsWith("image/")) throw ApiError("只能上传图片")
            Photo(req.store.newId("ph"), me.id, "uploads/$name", false, "pending", nowSeconds()).also { req.store.photos[it.id] = it }
        }
        ensureCover(req.store, me.id)
        req.store.notice(me.id, "review", "你上传的${added.size}张照片已提交审核")
        val count = ownPhotos(req.store, me.id).size
        PhotoUploadResult(added.map { remotePhoto(req.store, it, me) }, count, MAX_PHOTOS - count)
    }
    val setCover: Handler = { req ->
        val me = req.user; val id = req.s("photo_id", "id")
        val p = req.store.photos[id]?.takeIf { it.userId == me.id } ?: throw ApiError("照片不存在")
        if (p.status == "rejected") throw ApiError("未通过审核的照片不能设为封面")
        ownPhotos(req.store, me.id).forEach { it.cover = it.id == id }
        PhotoMutationResult(photoId = id, coverId = id, photoCount = ownPhotos(req.store, me.id).size)
    }
    h.on("set_primary_photo", setCover)
    h.on("set_photo_cover", setCover)
    h.on("delete_photo") { req ->
        val me = req.user; val id = req.s("photo_id", "id")
        req.store.photos[id]?.takeIf { it.userId == me.id } ?: throw ApiError("照片不存在")
        req.store.photos.remove(id)
        ensureCover(req.store, me.id)
        PhotoMutationResult(photoId = id, deletedId = id, coverId = ownPhotos(req.store, me.id).firstOrNull { it.cover }?.id, photoCount = ownPhotos(req.store, me.id).size)
    }
    h.on("like_photo") { req ->
        val me = req.user; val p = req.store.photos[req.s("photo_id", "id")] ?: throw ApiError("照片不存在")
        if (!p.likes.remove(me.id)) {
            p.likes += me.id
            if (p.userId != me.id) req.store.notice(p.userId, "like", "${me.nickname} 赞了你的照片", me.id, p.id, "photo", p.url)
        }
        PhotoLikeResult(p.id, me.id in p.likes, p.likes.size)
    }

    // ---- dynamic feed ----
    h.on("dynamic_feed") { req ->
        val me = req.user; val scope = req.s("scope").ifEmpty { "square" }
        val dismissed = req.store.dismissedPosts[me.id] ?: emptySet<String>()
        val list = req.store.posts.values.filter { p ->
            val a = req.store.users[p.userId]
            a != null && a.status == "normal" && p.id !in dismissed && !req.store.isBlocked(me.id, p.userId) && !req.store.isBlocked(p.userId, me.id) &&
                (scope != "following" || req.store.follows(me.id, p.userId))
        }.sortedByDescending { it.id.removePrefix("p").toLongOrNull() ?: 0 }
        val p = Paged(list, req.page(), req.pageSize(10))
        linkedMapOf("posts" to p.items.map { remotePost(req.store, it, me) }, "total" to p.total, "current_page" to p.currentPage,
            "last_page" to p.lastPage, "unread_count" to 0, "page" to p.currentPage, "page_count" to p.lastPage)
    }
    h.on("publish_dynamic") { req ->
        val me = req.user; val key = req.s("idempotency_key", "request_id")
        val text = req.s("text", "content"); val images = req.list("image_urls", "images").map { req.store.relative(it) }
        if (text.isEmpty() && images.isEmpty()) throw ApiError("请输入动态内容")
        if (text.length > 500) throw ApiError("动态内容不能超过500个字")
        if (images.size > 9) throw ApiError("最多上传9张图片")
        images.forEach { if (req.store.uploads[it.removePrefix("uploads/")] == null) throw ApiError("图片不存在，请重新上传") }
        val (id, _) = req.store.once("${me.id}:publish:$key") { Post(req.store.newId("p"), me.id, text, images, nowSeconds()).also { req.store.posts[it.id] = it }.id }
        remotePost(req.store, req.store.posts[id] ?: throw ApiError("动态已删除"), me)
    }
    h.on("toggle_dynamic_like") { req ->
        val me = req.user; val p = req.store.posts[req.s("post_id", "forum_id", "id")] ?: throw ApiError("动态不存在或已删除")
        if (!p.likes.remove(me.id)) {
            p.likes += me.id
            if (p.userId != me.id) req.store.notice(p.userId, "like", "${me.nickname} 赞了你的动态", me.id, p.id, "dynamic", p.images.firstOrNull() ?: "", p.content)
        }
        DynamicLikeResult(me.id in p.likes, p.likes.size)
    }
    h.on("delete_dynamic") { req ->
        val me = req.user; val id = req.s("post_id", "forum_id", "id")
        val p = req.store.posts[id] ?: throw ApiError("动态不存在或已删除")
        if (p.userId != me.id) throw ApiError("只能删除自己的动态")
        req.store.posts.remove(id); req.store.comments.removeAll { it.postId == id }
        mapOf("deleted_id" to id)
    }
    h.on("dismissed_dynamic_summary") { req -> DynamicDismissSummary(req.store.dismissedPosts[req.user.id]?.size ?: 0) }
    h.on("dismiss_dynamic") { req ->
        val me = req.user; val id = req.s("forum_id", "post_id"); val rid = req.s("request_id")
        req.store.posts[id] ?: throw ApiError("动态不存在或已删除")
        val dismiss = req.bool("dismissed", def = true)
        val (_, again) = req.store.once("${me.id}:dismiss:$rid") {
            val set = req.store.dismissedPosts.getOrPut(me.id) { linkedSetOf() }
            if (dismiss) set.add(id) else set.remove(id)
        }
        DynamicDismissMutationResult(rid, again, id, dismiss, req.store.dismissedPosts[me.id]?.size ?: 0, nowSeconds())
    }
    h.on("restore_dismissed_dynamics") { req ->
        val me = req.user; val rid = req.s("request_id")
        val (n, again) = req.store.once("${me.id}:restore:$rid") { (req.store.dismissedPosts.remove(me.id)?.size ?: 0) }
        DynamicDismissRestoreResult(rid, again, n, 0, nowSeconds())
    }
    h.on("dynamic_comments") { req ->
        val me = req.user; val id = req.s("forum_id", "post_id"); val parent = req.s("parent_id")
        val all = req.store.comments.filter { it.postId == id && it.parentId == parent }
        val p = Paged(all, req.page(), req.pageSize(20))
        DynamicCommentPage(p.items.map { remoteComment(req.store, it, me) }, p.total, p.currentPage, p.lastPage,
            req.store.comments.count { it.postId == id }, all.size, 0)
    }
    h.on("submit_dynamic_comment") { req ->
        val me = req.user; val id = req.s("forum_id", "post_id"); val parent = req.s("parent_id"); val rid = req.s("client_request_id", "request_id")
        val post = req.store.posts[id] ?: throw ApiError("动态不存在或已删除")
        val text = req.s("content", "text")
        if (text.isEmpty()) throw ApiError("请输入评论内容")
        if (text.length > 200) throw ApiError("评论不能超过200个字")
        val (c, _) = req.store.once("${me.id}:comment:$rid") {
            Comment(req.store.newId("cm"), rid, id, parent, me.id, text, nowSeconds()).also {
                req.store.comments += it
                if (post.userId != me.id) req.store.notice(post.userId, "like", "${me.nickname} 评论了你的动态：$text", me.id, id, "dynamic", post.images.firstOrNull() ?: "", post.content)
            }
        }
        DynamicCommentSubmitResult(remoteComment(req.store, c, me), req.store.comments.count { it.postId == id }, req.store.comments.count { it.postId == id && it.parentId == parent })
    }
    h.on("delete_dynamic_comment") { req ->
        val me = req.user; val cid = req.s("comment_id", "id")
        val c = req.store.comments.firstOrNull { it.id == cid } ?: throw ApiError("评论不存在")
        if (c.userId != me.id && req.store.posts[c.postId]?.userId != me.id) throw ApiError("无权删除该评论")
        req.store.comments.removeAll { it.id == cid || it.parentId == cid }
        DynamicCommentDeleteResult(cid, req.store.comments.count { it.postId == c.postId }, req.store.comments.count { it.postId == c.postId && it.parentId == c.parentId })
    }
}
