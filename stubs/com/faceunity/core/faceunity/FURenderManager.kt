// Stand-in for the FaceUnity beauty renderer SDK (com.faceunity.core): the SDK can't be had.
// Licence registration. The licence check stays in force: there is no licence server here, so every
// registration is refused through the callback's error path and the renderer never becomes ready.
package com.faceunity.core.faceunity

import android.content.Context
import com.faceunity.core.callback.OperateCallback
import com.faceunity.core.utils.FULogger

object FURenderManager {
    const val ERROR_LICENCE_REFUSED = 10001

    @JvmStatic
    fun setKitDebug(level: FULogger.LogLevel) {
        FULogger.level = level
    }

    @JvmStatic
    fun registerFURender(context: Context, auth: Any?, callback: OperateCallback) {
        callback.onFail(ERROR_LICENCE_REFUSED, "licence refused")
    }
}
