// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package cellinfo;

public class CellInfo {
    public boolean isRegistered;
    public long updateTime;
    public String cellKey;

    public String key() {
        return cellKey;
    }
}
