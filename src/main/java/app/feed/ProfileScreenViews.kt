package app.feed

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.ui.binding.HeaderBinding
import com.obdavio.qinghuan.R

// The views of screen_profile under the names ProfileScreen reads them by. The screen hands the
// root and its views, in the order of their ids, to HeaderBinding's third constructor, so each
// name is the field that constructor fills at that place. The four views that constructor does
// not keep (editProfile, inviteEntry, manageAlbum, profileSummaryCard) are found under the root.

internal val HeaderBinding.profileRoot: ScrollView get() = bottomContainer as ScrollView
internal val HeaderBinding.accountActions: LinearLayout get() = badgeView as LinearLayout
internal val HeaderBinding.editProfile: TextView get() = topContainer.findViewById(R.id.editProfile)
internal val HeaderBinding.fansStat: TextView get() = nameView
internal val HeaderBinding.followingStat: TextView get() = bioView
internal val HeaderBinding.inviteEntry: TextView get() = topContainer.findViewById(R.id.inviteEntry)
internal val HeaderBinding.manageAlbum: TextView get() = topContainer.findViewById(R.id.manageAlbum)
internal val HeaderBinding.profileAvatar: ImageView get() = avatarView
internal val HeaderBinding.profileBio: TextView get() = timeView
internal val HeaderBinding.profileGenderBadge: TextView get() = ageView
internal val HeaderBinding.profileMeta: TextView get() = statusView
internal val HeaderBinding.profileName: TextView get() = tagView
internal val HeaderBinding.profileOnlineStatus: TextView get() = extraView
internal val HeaderBinding.profileSummaryCard: LinearLayout get() = topContainer.findViewById(R.id.profileSummaryCard)
internal val HeaderBinding.profileVipBadge: TextView get() = cornerView as TextView
internal val HeaderBinding.profileVisitorsEntry: TextView get() = flagView as TextView
internal val HeaderBinding.revenueEntry: TextView get() = markerView as TextView
internal val HeaderBinding.socialActions: LinearLayout get() = borderView as LinearLayout
internal val HeaderBinding.verificationEntry: TextView get() = pinView as TextView
internal val HeaderBinding.vipCard: TextView get() = highlightView as TextView
internal val HeaderBinding.visitorsStat: TextView get() = indicatorView as TextView
internal val HeaderBinding.walletCard: TextView get() = spacerView as TextView
internal val HeaderBinding.profileAvatarFrame: FrameLayout get() = shadowView as FrameLayout
