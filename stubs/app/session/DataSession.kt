// Stands for PictureSelector's PictureSelectorStyle (obfuscated name app.session.DataSession); hands on to the
// real class: titleStyle is its title bar style, sizeConfig its bottom bar style.
package app.session

import app.bits.SizeConfig
import app.style.TitleStyle
import com.luck.picture.lib.style.PictureSelectorStyle

class DataSession(@Suppress("UNUSED_PARAMETER") kind: Int) : PictureSelectorStyle() {
    var titleStyle: TitleStyle
        get() = titleBarStyle as TitleStyle
        set(value) { titleBarStyle = value }

    var sizeConfig: SizeConfig
        get() = bottomBarStyle as SizeConfig
        set(value) { bottomBarStyle = value }
}
