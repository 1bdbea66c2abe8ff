// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package reporting;

public class ReportTarget {
    public Object channel;
    public Object lastData;
}
