/*
 * Plain holder of media dimensions, duration and orientation. toString always prints
 * videoThumbnail as the literal 'null', then hands the builder, the orientation and the closing
 * text to StringUtils.appendAndBuild.
 */
package app.model;

import util.StringUtils;

public final class MediaExtraInfo {
    public int width;
    public int height;
    public long duration;
    public String orientation;
    public final String toString() {
        StringBuilder sb = new StringBuilder("MediaExtraInfo{videoThumbnail='null', width=");
        sb.append(width);
        sb.append(", height=");
        sb.append(height);
        sb.append(", duration=");
        sb.append(duration);
        sb.append(", orientation='");
        return StringUtils.appendAndBuild(sb, orientation, "'}");
    }
}
