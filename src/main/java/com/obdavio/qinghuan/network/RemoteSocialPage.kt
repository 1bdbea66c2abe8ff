package com.obdavio.qinghuan.network

/** The following/fans/visitors lists share SocialPage. */
internal typealias RemoteSocialPage = SocialPage

/** The page the server answered with (SocialPage.currentPage). */
internal val RemoteSocialPage.page: Int get() = currentPage

/** The number of pages (SocialPage.lastPage). */
internal val RemoteSocialPage.pageCount: Int get() = lastPage

/** Whether the viewer may see the visitors (SocialPage.viewerVip); null when the server omits it. */
internal val RemoteSocialPage.visitorsUnlocked: Boolean? get() = viewerVip

/** The visitor count (SocialPage.total). */
internal val RemoteSocialPage.totalVisitors: Int? get() = total
