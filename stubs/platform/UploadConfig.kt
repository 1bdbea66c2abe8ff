// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util2/AppUtils.kt only; plain behaviour.
package platform

import android.os.Build

/** Upload settings: the device's advertising id, the environment, the platform level and the app id. */
object UploadConfig {
    private var oaid: String = ""
    @JvmField var environment: Int = 0
    private var appId: String = ""

    @JvmStatic
    fun getOaid(): String = oaid

    @JvmStatic
    fun getSdkVersion(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun getAppId(): String = appId
}
