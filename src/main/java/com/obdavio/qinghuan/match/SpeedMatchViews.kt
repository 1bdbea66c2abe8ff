package com.obdavio.qinghuan.match

import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import app.ui.binding.HeaderBinding

// The views of activity_speed_match under the names SpeedMatchActivity reads them by. The activity
// hands them to HeaderBinding's first constructor in the order of their ids, so each name is the
// field that constructor fills at that place.

internal val HeaderBinding.backButton: TextView get() = nameView
internal val HeaderBinding.backgroundImage: ImageView get() = avatarView
internal val HeaderBinding.cancelButton: TextView get() = bioView
internal val HeaderBinding.candidateOne: ImageView get() = badgeView as ImageView
internal val HeaderBinding.candidateThree: ImageView get() = shadowView as ImageView
internal val HeaderBinding.candidateTwo: ImageView get() = borderView as ImageView
internal val HeaderBinding.currentAvatar: ImageView get() = highlightView as ImageView
internal val HeaderBinding.headerTitle: TextView get() = timeView
internal val HeaderBinding.matchedAvatar: ImageView get() = indicatorView as ImageView
internal val HeaderBinding.matchedBio: TextView get() = ageView
internal val HeaderBinding.matchedMeta: TextView get() = statusView
internal val HeaderBinding.matchedPanel: ScrollView get() = topContainer as ScrollView
internal val HeaderBinding.matchedTitle: TextView get() = tagView
internal val HeaderBinding.matchingPanel: ScrollView get() = bottomContainer as ScrollView
internal val HeaderBinding.matchingRipple: SpeedMatchRippleView get() = spacerView as SpeedMatchRippleView
internal val HeaderBinding.matchingSummary: TextView get() = extraView
internal val HeaderBinding.phaseLabel: TextView get() = cornerView as TextView
internal val HeaderBinding.profileButton: TextView get() = flagView as TextView
internal val HeaderBinding.rematchButton: TextView get() = markerView as TextView
internal val HeaderBinding.startCallButton: TextView get() = pinView as TextView
