package feed

import android.app.Activity
import android.view.View

/** The screen asking for a call quote, and its two buttons, disabled while the quote is fetched. */
class CallLauncher(val activity: Activity, val binding: Binding) {
    class Binding(val primaryButton: View, val secondaryButton: View)
}
