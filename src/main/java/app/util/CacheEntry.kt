package app.util

/** One device record: the device id in [payload], its uuid and device id stamps, tag and creation time. */
class CacheEntry {
    var deviceId: String? = ""
    var tag = ""
    var uuid: String? = ""
    var payload = ""
    var createdAt = 0L
}
