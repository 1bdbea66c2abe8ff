package viewcompat

import android.net.Uri
import android.os.Bundle

/** Builds a [ContentPayload] (androidx.core's ContentInfoCompat builder). */
interface ContentBuilder {
    fun build(): ContentPayload

    fun setLinkUri(linkUri: Uri?)

    fun setFlags(flags: Int)

    fun setExtras(extras: Bundle?)
}
