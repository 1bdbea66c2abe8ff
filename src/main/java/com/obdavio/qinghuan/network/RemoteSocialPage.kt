package com.obdavio.qinghuan.network

/** The following/fans/visitors lists share SocialPage. */
typealias RemoteSocialPage = SocialPage
