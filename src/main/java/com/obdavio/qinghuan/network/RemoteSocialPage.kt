package com.obdavio.qinghuan.network

/** The following/fans/visitors lists share SocialPage. */
internal typealias RemoteSocialPage = SocialPage
