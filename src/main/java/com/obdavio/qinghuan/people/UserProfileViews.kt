package com.obdavio.qinghuan.people

import android.widget.ImageView
import android.widget.TextView
import app.ui.binding.ProfileBinding

// The views of activity_user_profile that UserProfileActivity reads by their layout ids; ProfileBinding
// keeps them under shorter field names.

internal val ProfileBinding.personAvatar: ImageView get() = avatar
internal val ProfileBinding.personGenderBadge: TextView get() = genderBadge
internal val ProfileBinding.personRealNameBadge: TextView get() = realNameBadge
internal val ProfileBinding.personRealPersonBadge: TextView get() = realPersonBadge
internal val ProfileBinding.personVipBadge: TextView get() = vipBadge
