package app.settings

/** What a stored privacy-setting request id must look like. */
object PendingPrivacySettingStore {
    @JvmField
    val UUID_REGEX = RequestIdPattern
}
