// Stands for Glide's video-decoder media initializer under its obfuscated name in the first commit, with the
// members app/call/AppHelper.kt overrides (the real interface names them otherwise).
package ya

import android.media.MediaExtractor
import android.media.MediaMetadataRetriever

interface c_2 {
    fun i(extractor: MediaExtractor, source: Any)

    fun q(retriever: MediaMetadataRetriever, source: Any)
}
