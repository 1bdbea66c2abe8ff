/*
 * Keeps a single static, unsynchronized list of ResultCallback entries; getEntry returns null for
 * any index at or past the list's end.
 */
package animators;

import java.util.ArrayList;

public abstract class EntryRegistry {
    public static final ArrayList entries = new ArrayList();

    public static ResultCallback getEntry(int i) {
        ArrayList arrayList = entries;
        if (arrayList.size() > i) {
            return (ResultCallback) arrayList.get(i);
        }
        return null;
    }
}
