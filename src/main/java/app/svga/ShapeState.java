/*
 * Mutable holder with no logic for the items, style point, alpha, matrix and callback of the
 * current frame's shape.
 */
package app.svga;

import android.graphics.Matrix;

import java.util.List;

import app.location.LocationCallback;
import util.geometry.DoublePoint;

/** 当前帧形状与变换。 */
public final class ShapeState {
    public List items;
    public DoublePoint style;
    public double alpha;
    public Matrix matrix;
    public LocationCallback callback;
}
