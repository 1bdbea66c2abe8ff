package diskcache

/** Key of an entry in a [DiskCache]. */
interface DiskCacheKey
