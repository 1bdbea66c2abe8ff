package viewcompat

import androidx.core.view.ContentInfoCompat
import compat.PlatformContent

/** Received content: androidx.core's ContentInfoCompat. */
typealias ContentPayload = ContentInfoCompat

/** Wraps the platform's content (API 31+) as a ContentInfoCompat. */
fun ContentPayload(content: PlatformContent): ContentInfoCompat = ContentInfoCompat.toContentInfoCompat(content.info)
