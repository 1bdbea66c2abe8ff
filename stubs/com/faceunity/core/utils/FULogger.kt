// Stand-in for the FaceUnity beauty renderer SDK (com.faceunity.core): the SDK can't be had.
// The SDK's logger: writes to the Android log at or above the level set by FURenderManager.setKitDebug.
package com.faceunity.core.utils

import android.util.Log

object FULogger {
    enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR, OFF }

    @JvmStatic
    var level: LogLevel = LogLevel.ERROR

    @JvmStatic
    fun t(tag: String, msg: String) {
        if (level <= LogLevel.VERBOSE) Log.v(tag, msg)
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        if (level <= LogLevel.DEBUG) Log.d(tag, msg)
    }
}
