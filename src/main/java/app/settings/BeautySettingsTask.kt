/*
 * Acts as a no-argument callback for the beauty settings screen. Mode 0 restores the default
 * beauty values, refreshes the manager and the bottom panel, and shows a toast. Any other mode
 * asks for the camera permission.
 */
package app.settings

import android.Manifest
import android.widget.Toast
import com.obdavio.qinghuan.sdk.beauty.QinghuanBeautyManager
import com.obdavio.qinghuan.settings.BeautySettingsActivity

internal class BeautySettingsTask(private val activity: BeautySettingsActivity, private val mode: Int) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                activity.saveScrollPosition()
                activity.store.resetToDefaults()
                QinghuanBeautyManager.refresh()
                // The selection is cleared before the panel is rebuilt from the reset values.
                activity.selectedId = null
                activity.refreshBottomPanel()
                Toast.makeText(activity, "已恢复默认美颜", Toast.LENGTH_SHORT).show()
            }
            else -> {
                activity.permissionRequested = true
                // 2301 is the request code that the activity's permission result callback will
                // receive.
                activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), 2301)
            }
        }
    }
}
