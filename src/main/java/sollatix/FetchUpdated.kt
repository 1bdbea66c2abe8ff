package sollatix

internal typealias FetchUpdated = FeedResult.Updated
