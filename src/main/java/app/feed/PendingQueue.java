/*
 * Static state shared across callers: a lock object, a pending ArrayDeque, a counter and a limit.
 */
package app.feed;

import kotlin.collections.ArrayDeque;

public abstract class PendingQueue {
    public static int counter;
    public static final Object lock;
    public static final ArrayDeque pending;
    public static final int limit;

    static {
        lock = new Object();
        pending = new ArrayDeque();
        // limit is Integer.MAX_VALUE, so no practical cap is set here.
        limit = Integer.MAX_VALUE;
    }
}
