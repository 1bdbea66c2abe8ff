package widget

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView

/** The app logo view placed on the one-click sign-in page. */
class LogoImageView(context: Context) : AppCompatImageView(context)
