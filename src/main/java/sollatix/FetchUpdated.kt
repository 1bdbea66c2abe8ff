/*
 * Shorter names for the two outcomes of a recommendation feed load.
 */
package sollatix

internal typealias FetchUpdated = FeedResult.Updated

internal typealias FetchFailed = FeedResult.Failed
