/*
 * Keeps greeting, stealth and charge settings as one immutable snapshot. Each group has its own
 * synced flag, and groups that are not synced keep their default values. The pending image and
 * voice are null when absent, and hidden users are identified by Long ids.
 */
package app.settings

data class SocialPrivateState(
    val greetingSynced: Boolean = false,
    val greetingText: String = "",
    val latestGreetingStatus: String = "",
    val effectiveGreetingImageUrl: String = "",
    val effectiveGreetingVoiceUrl: String = "",
    val effectiveGreetingVoiceDuration: Int = 0,
    val greetingVoiceDraftDuration: Int = 0,
    val pendingImage: MediaDescriptor? = null,
    val pendingVoice: MediaDescriptor? = null,
    val stealthSynced: Boolean = false,
    val stealth: Boolean = false,
    val hiddenUserIds: Set<Long> = emptySet(),
    val chargesSynced: Boolean = false,
    val messageCharge: Int = 0,
    val voiceCharge: Int = 0,
    val videoCharge: Int = 0
)
