/*
 * Moves a label horizontally to sit centred over a SeekBar's thumb for a given progress, while
 * keeping the label inside its container.
 */
package app.settings;

import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import kotlin.ranges.RangesKt;

/** SeekBar 拖动时 label 跟滑块居中。 */
public final class SeekBarPositionUpdater implements Runnable {
    public final SeekBar seekBar;
    public final int progress;
    public final TextView label;
    public final FrameLayout container;

    public SeekBarPositionUpdater(SeekBar seekBar, int progress, TextView label, FrameLayout container) {
        this.seekBar = seekBar;
        this.progress = progress;
        this.label = label;
        this.container = container;
    }

    @Override
    public void run() {
        SeekBar sb = seekBar;
        // Track width without padding, floored at 0.
        int usableWidth = RangesKt.coerceAtLeast(sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight(), 0);
        // Multiplying before dividing keeps precision, and max is floored at 1 to avoid division
        // by zero. Example: left 20, padding 10, usable width 200, max 100 and progress 25 give 20
        // + 10 + 50 = 80.
        int thumbX = (sb.getLeft() + sb.getPaddingLeft()) + (usableWidth * progress / RangesKt.coerceAtLeast(sb.getMax(), 1));
        TextView label = this.label;
        int newX = thumbX - (label.getWidth() / 2);
        // maxX is floored at 0, so coerceIn never gets a minimum above its maximum, which would
        // throw. Example: label width 40 gives newX 60, and in a 300-wide container x stays 60.
        int maxX = RangesKt.coerceAtLeast(container.getWidth() - label.getWidth(), 0);
        label.setX(RangesKt.coerceIn(newX, 0, maxX));
    }
}
