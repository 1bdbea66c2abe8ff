package storage

import account.storage.EmptyCacheOwner

/**
 * The pending-purge marker state in which the launcher may route on: no account data purge is
 * waiting in PendingPurgeStore.
 */
typealias PendingPurgeScheduled = EmptyCacheOwner
