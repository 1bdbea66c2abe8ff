/*
 * Maps a gender string, trimmed and lowercased, to a female or male default avatar drawable,
 * matching English words, digit codes and Chinese terms, and otherwise returns the given fallback.
 */
package app.profile

import androidx.annotation.DrawableRes
import com.obdavio.qinghuan.R

/**
 * 根据 gender 字段返回对应的默认画像。
 * gender 为空/未知时返回 [fallback]。
 */
object AvatarPlaceholder {
    @DrawableRes
    fun resolveAvatar(@DrawableRes fallback: Int, gender: String?): Int = when (gender?.trim()?.lowercase()) {
        "female", "2", "女", "女生", "woman" -> R.drawable.qinghuan_default_avatar_female
        "male", "1", "男", "男生", "man" -> R.drawable.qinghuan_default_avatar_male
        else -> fallback
    }
}
