/*
 * Lists lowercase file extensions without dots: mp4 and mov count as video, and the supported set
 * adds svg and svga to those.
 */
package callbacks;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class FileExtensions {
    public static final Set videoExtensions = SetsKt.setOf(new String[]{"mp4", "mov"});
    public static final Set supportedExtensions = SetsKt.plus(SetsKt.setOf(new String[]{"svg", "svga"}), videoExtensions);
}
