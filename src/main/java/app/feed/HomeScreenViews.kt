package app.feed

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import app.ui.binding.HeaderBinding
import com.obdavio.qinghuan.ui.StickyHeaderScrollView

// The views of screen_home under the names HomeController reads them by. The controller hands them
// to HeaderBinding's second constructor in the order of their ids, the root scroll view twice
// (first and eleventh), so each name is the field that constructor fills at that place.

internal val HeaderBinding.root: StickyHeaderScrollView get() = cornerView as StickyHeaderScrollView
internal val HeaderBinding.bannerArt: ImageView get() = avatarView
internal val HeaderBinding.bannerDotOne: TextView get() = nameView
internal val HeaderBinding.bannerDotTwo: TextView get() = bioView
internal val HeaderBinding.bannerPreviewArt: ImageView get() = badgeView as ImageView
internal val HeaderBinding.discoveryTitle: TextView get() = timeView
internal val HeaderBinding.goddessNote: TextView get() = ageView
internal val HeaderBinding.homeRefreshContent: LinearLayout get() = markerView as LinearLayout
internal val HeaderBinding.homeSafetyBanner: FrameLayout get() = pinView as FrameLayout
internal val HeaderBinding.homeScroll: StickyHeaderScrollView get() = shadowView as StickyHeaderScrollView
internal val HeaderBinding.peopleColumnGap: Space get() = borderView as Space
internal val HeaderBinding.peopleColumnLeft: LinearLayout get() = highlightView as LinearLayout
internal val HeaderBinding.peopleColumnRight: LinearLayout get() = indicatorView as LinearLayout
internal val HeaderBinding.searchButton: FrameLayout get() = topContainer
internal val HeaderBinding.tabAll: TextView get() = statusView
internal val HeaderBinding.tabGoddess: TextView get() = tagView
internal val HeaderBinding.tabNearby: TextView get() = extraView
internal val HeaderBinding.videoMatch: FrameLayout get() = bottomContainer
internal val HeaderBinding.voiceMatch: FrameLayout get() = spacerView as FrameLayout
