/*
 * Exposes one shared, fixed set of MIME type strings covering generic binary, MP4 audio and MP4
 * video content.
 */
package chat.cache;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class MediaMimeTypes {
    public static final Set allowedMimeTypes = SetsKt.setOf(new String[]{"", "application/octet-stream", "audio/mp4", "audio/m4a", "audio/x-m4a", "video/mp4"});
}
