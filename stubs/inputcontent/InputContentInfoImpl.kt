// Stands for the obfuscated name of androidx.core.view.inputmethod.InputContentInfoCompat's internal
// InputContentInfoCompatImpl (not public in AndroidX), merged into telsavik/LocationDispatcher.kt.
// Written from the overrides there only.
package inputcontent

import android.content.ClipDescription
import android.net.Uri

interface InputContentInfoImpl {
    fun getContentUri(): Uri?
    fun getDescription(): ClipDescription?
    fun getLinkUri(): Uri?
    fun getInputContentInfo(): Any?
    fun requestPermission()
}
