// Stand-in for the carrier one-click sign-in SDK (com.mobile.auth.gatewayauth): its log and
// upload switches. The stand-in neither logs nor uploads anything.
package com.mobile.auth.gatewayauth

class PnsReporter internal constructor() {
    var loggerEnabled = false
        private set
    var uploadEnabled = false
        private set

    fun setLoggerEnable(enabled: Boolean) {
        loggerEnabled = enabled
    }

    fun setUploadEnable(enabled: Boolean) {
        uploadEnabled = enabled
    }
}
