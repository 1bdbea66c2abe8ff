// Stands for obfuscated layout-solver internals (widgets measured by ints) that R8 merged into
// telsavik/LocationDispatcher.kt; they do not match the public constraintlayout API. Written from the calls there only.
package constraints;

public class WidgetContainer extends Widget {
    public static class DependencyGraph {
        public boolean dirty;
    }

    public int minWidth, minHeight, optimizationLevel;
    public java.util.ArrayList<Widget> children = new java.util.ArrayList<>();
    public DependencyGraph dependencyGraph = new DependencyGraph();
    public int layouts;

    /** Children keep the sizes they were measured at. */
    public void layout() {
        layouts++;
    }
}
