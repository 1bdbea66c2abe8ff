// Stands for obfuscated layout-solver internals (widgets measured by ints) that R8 merged into
// telsavik/LocationDispatcher.kt; they do not match the public constraintlayout API. Written from the calls there only.
package measuring;

public class Measure {
    public int horizontalBehavior, verticalBehavior, horizontalDimension, verticalDimension, measureStrategy;
    public int measuredWidth, measuredHeight, measuredBaseline;
    public boolean measuredNeedsSolverPass, measuredHasBaseline;
}
