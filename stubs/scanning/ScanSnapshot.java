// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package scanning;

public class ScanSnapshot implements Cloneable {
    public static class FailReason {
        public int code;
        public String message = "";
    }

    public cellinfo.CellInfo mainCell;
    public java.util.ArrayList<Object> cells = new java.util.ArrayList<>();
    public Object connectedWifi;
    public java.util.ArrayList<Object> wifis = new java.util.ArrayList<>();
    public FailReason failReason = new FailReason();

    @Override
    public ScanSnapshot clone() {
        ScanSnapshot copy = new ScanSnapshot();
        copy.mainCell = mainCell;
        copy.cells = new java.util.ArrayList<>(cells);
        copy.connectedWifi = connectedWifi;
        copy.wifis = new java.util.ArrayList<>(wifis);
        return copy;
    }
}
