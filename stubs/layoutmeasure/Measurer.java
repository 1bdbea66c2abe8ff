// Stands for obfuscated layout-solver internals (widgets measured by ints) that R8 merged into
// telsavik/LocationDispatcher.kt; they do not match the public constraintlayout API. Written from the calls there only.
package layoutmeasure;

public interface Measurer {
    void measure(constraints.Widget widget, measuring.Measure measure);
}
