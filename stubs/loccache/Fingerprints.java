// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package loccache;

/** Keys of the scan's cells; count[0] gets their number. */
public final class Fingerprints {
    public static String[] collect(scanning.ScanSnapshot scan, int[] count) {
        java.util.ArrayList<String> keys = new java.util.ArrayList<>();
        for (Object cell : scan.cells) {
            if (cell instanceof cellinfo.CellInfo && ((cellinfo.CellInfo) cell).key() != null) {
                keys.add(((cellinfo.CellInfo) cell).key());
            }
        }
        count[0] = keys.size();
        return keys.toArray(new String[0]);
    }
}
