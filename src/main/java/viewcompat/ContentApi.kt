/*
 * Thin static wrappers that create and configure a platform ContentInfo.Builder, each setter
 * changing the builder passed in.
 */
package viewcompat

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo

/** The platform ContentInfo.Builder calls (API 31+). */
object ContentApi {
    /**
     * The !! makes a null ClipData throw NullPointerException here rather than in the platform
     * constructor.
     */
    @JvmStatic
    fun createBuilder(data: ClipData?, source: Int): ContentInfo.Builder = ContentInfo.Builder(data!!, source)

    @JvmStatic
    fun setLinkUri(builder: ContentInfo.Builder, linkUri: Uri?) {
        builder.setLinkUri(linkUri)
    }

    @JvmStatic
    fun setFlags(builder: ContentInfo.Builder, flags: Int) {
        builder.setFlags(flags)
    }

    @JvmStatic
    fun setExtras(builder: ContentInfo.Builder, extras: Bundle?) {
        builder.setExtras(extras)
    }
}
