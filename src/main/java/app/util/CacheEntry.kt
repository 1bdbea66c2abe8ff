package app.util

/** One device record: the device id in [payload], its uuid and device id stamps, tag and creation time. */
class CacheEntry {
    var deviceId = ""
    var tag = ""
    var uuid = ""
    var payload = ""
    var createdAt = 0L
}
