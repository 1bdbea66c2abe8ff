package compat

import android.view.ContentInfo

/** Content received by a view, as the platform's ContentInfo (API 31+). */
class PlatformContent(@JvmField val info: ContentInfo)
