package app.svga;

import android.graphics.Path;

/** 共享的 Path 实例。 */
public abstract class SharedPath {
    /**
     * One instance shared by every user, so a change made through one caller is seen by all.
     */
    public static final Path emptyPath = new Path();
}
