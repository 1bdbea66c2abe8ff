package decode

import android.media.MediaExtractor
import android.media.MediaMetadataRetriever

/** Points a media extractor or metadata retriever at a data source before a video frame is read. */
interface MediaSourceInitializer {
    fun initializeExtractor(extractor: MediaExtractor, dataSource: Any?)

    fun initializeRetriever(retriever: MediaMetadataRetriever, dataSource: Any?)
}
