// Stands for obfuscated internals of the Alipay SDK, which no registry serves.
// Written from the calls in app/util2/AppHelper.kt and app/util2/AppUtils.kt only; plain behaviour.
package f6

import com.luck.picture.lib.utils.SdkVersionUtils
import i3.H5PaySession

object EventLogger {
    /** Event report: nothing is sent. */
    @JvmStatic
    fun report(session: H5PaySession?, category: String, name: String, detail: String) {}

    /** Whether a media file's path is kept (Android 10 and later), as the picker library decides. */
    @JvmStatic
    fun shouldStorePath(): Boolean = SdkVersionUtils.isQ()
}
