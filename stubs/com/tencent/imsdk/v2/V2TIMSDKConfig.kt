// Stand-in for the Tencent IM SDK's V2TIMSDKConfig: only the log level the app sets.
package com.tencent.imsdk.v2

class V2TIMSDKConfig {
    var logLevel: Int = 0
        private set

    fun setLogLevel(level: Int) {
        logLevel = level
    }
}
