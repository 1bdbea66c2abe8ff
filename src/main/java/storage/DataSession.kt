package storage

/** The data written for one cache entry or observed by one continuation. */
interface DataSession
