/*
 * Sorts files newest first by last-modified time.
 */
package callbacks;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FileModifiedComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        File file = (File) obj;
        // The arguments are swapped, second file before first, which reverses natural order; a
        // missing file reports lastModified 0 and therefore sorts last.
        return ComparisonsKt.compareValues(Long.valueOf(((File) obj2).lastModified()), Long.valueOf(file.lastModified()));
    }
}
