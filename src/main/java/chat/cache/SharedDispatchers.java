/*
 * Creates one static MultiComparator when the class loads, wrapping a SortKeyComparator, and every
 * user shares that instance.
 */
package chat.cache;

import app.feed.MultiComparator;
import sorting.SortKeyComparator;

public abstract class SharedDispatchers {
    public static final MultiComparator dispatcher;

    static {
        SortKeyComparator sortKeyComparator = new SortKeyComparator(28);
        dispatcher = new MultiComparator(sortKeyComparator, 8);
    }
}
