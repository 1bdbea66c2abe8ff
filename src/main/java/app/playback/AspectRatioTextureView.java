/*
 * Sizes a TextureView so the video frame keeps its aspect ratio inside the parent's measure specs,
 * then uses scaleX and scaleY to compensate when the video is turned a quarter turn.
 * VideoSizeForwarder writes the size and rotation fields and then requests layout, which runs
 * onMeasure.
 */
package app.playback;

import android.content.Context;
import android.view.TextureView;

public final class AspectRatioTextureView extends TextureView {
    /**
     * Video frame size in pixels; while either one is 0 or negative, onMeasure keeps the
     * getDefaultSize result.
     */
    public int videoWidth;
    public int videoHeight;
    public int videoRotation;

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = getDefaultSize(this.videoWidth, widthMeasureSpec);
        int measuredHeight = getDefaultSize(this.videoHeight, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Fit the video's aspect ratio into the given measure specs
        if (this.videoWidth > 0 && this.videoHeight > 0) {
            if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                // Cross-multiplied so the ratios compare without division: 1920x1080 video in an
                // exact 1000x1000 spec gives 1,920,000 against 1,080,000, so the height shrinks to
                // 1080*1000/1920 = 562 with width 1000.
                int widthRatio = this.videoWidth * heightSize;
                int heightRatio = widthSize * this.videoHeight;
                if (widthRatio < heightRatio) {
                    measuredWidth = this.videoWidth * heightSize / this.videoHeight;
                    measuredHeight = heightSize;
                } else if (this.videoWidth * heightSize > widthSize * this.videoHeight) {
                    measuredHeight = this.videoHeight * widthSize / this.videoWidth;
                    measuredWidth = widthSize;
                } else {
                    measuredWidth = widthSize;
                    measuredHeight = heightSize;
                }
            } else if (widthMode == MeasureSpec.EXACTLY) {
                // Width is fixed and height follows the ratio; when that height exceeds an AT_MOST
                // bound, both sides take the spec sizes.
                measuredHeight = this.videoHeight * widthSize / this.videoWidth;
                if (heightMode == MeasureSpec.AT_MOST && measuredHeight > heightSize) {
                    measuredWidth = widthSize;
                    measuredHeight = heightSize;
                } else {
                    measuredWidth = widthSize;
                }
            } else if (heightMode == MeasureSpec.EXACTLY) {
                // Height is fixed and width follows the ratio, clipped to an AT_MOST width bound.
                int widthScale = this.videoWidth * heightSize;
                int heightScale = this.videoHeight;
                measuredWidth = widthScale / heightScale;
                if (widthMode == MeasureSpec.AT_MOST && measuredWidth > widthSize) {
                    measuredWidth = widthSize;
                }
                measuredHeight = heightSize;
            } else {
                // Neither side is exact: start from the natural video size, shrink to fit an
                // AT_MOST height, then shrink again for an AT_MOST width.
                if (heightMode == MeasureSpec.AT_MOST && this.videoHeight > heightSize) {
                    measuredWidth = this.videoWidth * heightSize / this.videoHeight;
                    measuredHeight = heightSize;
                } else {
                    measuredWidth = this.videoWidth;
                    measuredHeight = this.videoHeight;
                }

                if (widthMode == MeasureSpec.AT_MOST && measuredWidth > widthSize) {
                    measuredHeight = this.videoHeight * widthSize / this.videoWidth;
                    measuredWidth = widthSize;
                }
            }
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
        // Maps 0 and 180 to 0, and 90, 270 and -90 to 90.
        int rotation = (videoRotation + 180) % 180;
        // Rotated by 90 or 270 degrees: scale so the swapped dimensions still fit
        if (rotation != 0) {
            // Axes are swapped, so the measured height is set against the view width. Example:
            // 1920x1080 video at 90 degrees in an exact 1080x1920 view measures 1080x607;
            // videoAspect 0.5620 is below viewAspect 0.5625, so widthSize becomes 1079 and both
            // scales come out near 1.78, letting the turned frame fill the view.
            float viewAspect = (float) widthSize / (float) heightSize;
            float videoAspect = (float) measuredHeight / (float) measuredWidth;
            if (videoAspect < viewAspect) {
                widthSize = (int)((float) heightSize * videoAspect);
            } else {
                heightSize = (int)((float) widthSize / videoAspect);
            }
            setScaleX((float) widthSize / (float) measuredHeight);
            setScaleY((float) heightSize / (float) measuredWidth);
        } else {
            // Clears any scale left over from an earlier rotated layout.
            setScaleX(1f);
            setScaleY(1f);
        }
    }

    public AspectRatioTextureView(Context context) {
        super(context);
    }
}
