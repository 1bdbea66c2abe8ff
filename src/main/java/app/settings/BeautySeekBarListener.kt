/*
 * Reacts to a user dragging one beauty parameter slider. While the thumb is held, a label shows
 * the current value. On each start and each user-made change, a SeekBarPositionUpdater built from
 * the slider, value, label and container is posted to the slider's queue. User-made values are
 * written to the activity's store under the spec's name and followed by a refresh of the beauty
 * manager. The label is hidden again when tracking stops.
 */
package app.settings

import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import com.obdavio.qinghuan.sdk.beauty.QinghuanBeautyManager
import com.obdavio.qinghuan.settings.BeautySettingsActivity

internal class BeautySeekBarListener(
    private val activity: BeautySettingsActivity,
    private val spec: ParamSpec,
    private val label: TextView,
    private val seekBar: SeekBar,
    private val container: FrameLayout,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Changes made in code are skipped, so setting progress programmatically neither stores a
        // value nor refreshes.
        if (fromUser) {
            label.text = progress.toString()
            this.seekBar.post(
                SeekBarPositionUpdater(
                    this.seekBar,
                    progress,
                    this.label,
                    container,
                ),
            )
            activity.store.setParamValue(progress, spec.name)
            QinghuanBeautyManager.refresh()
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        label.visibility = View.VISIBLE
        // A null seek bar falls back to the spec's value instead of the live progress.
        val progress: Int = if (seekBar != null) seekBar.progress else spec.value
        label.text = progress.toString()
        this.seekBar.post(
            SeekBarPositionUpdater(
                this.seekBar,
                progress,
                label,
                container,
            ),
        )
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        label.visibility = View.INVISIBLE
    }
}
