// Stands for obfuscated layout-solver internals (widgets measured by ints) that R8 merged into
// telsavik/LocationDispatcher.kt; they do not match the public constraintlayout API. Written from the calls there only.
package constraints;

public class Widget {
    public int[] dimensionBehaviour = new int[2];
    public int[] matchConstraintDefault = new int[2];
    public float dimensionRatio;
    public boolean hasBaseline;
    public int baselineDistance;
    private int width, height;

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
}
