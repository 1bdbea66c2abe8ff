package imclient

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener
import com.tencent.imsdk.v2.V2TIMManager

/** The process-wide IM SDK state: the app id it was initialised with and a login in progress. */
object ImSession {
    @Volatile
    var sdkAppId: Int? = null

    @Volatile
    var connecting = false

    val messageListener: V2TIMAdvancedMsgListener = object : V2TIMAdvancedMsgListener() {}

    /** Signs the IM SDK out and forgets its app id, so the next login starts from scratch. */
    @JvmStatic
    fun reset() {
        connecting = false
        if (sdkAppId != null) {
            V2TIMManager.getMessageManager().removeAdvancedMsgListener(messageListener)
            V2TIMManager.getInstance().unInitSDK()
        }
        sdkAppId = null
    }
}
