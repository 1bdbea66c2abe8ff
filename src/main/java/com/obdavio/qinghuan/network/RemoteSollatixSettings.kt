/*
 * Groups the effective text, image and voice with the latest review of each; the media and reviews
 * may be null, and the greeting and phrases default to empty.
 */
package com.obdavio.qinghuan.network

data class RemoteSollatixSettings(
    val effectiveText: String,
    val latest: RemoteSollatixReview?,
    val effectiveImage: RemoteSollatixMedia?,
    val effectiveVoice: RemoteSollatixMedia?,
    val latestImage: RemoteSollatixMediaReview?,
    val latestVoice: RemoteSollatixMediaReview?,
    val defaultGreeting: String = "",
    val quickPhrases: List<String> = emptyList(),
)
