/*
 * Holds a single process-wide AtomicLong counter, starting at 0, that all users share.
 */
package app.callback3;

import java.util.concurrent.atomic.AtomicLong;

public abstract class IdGenerator {
    public static final AtomicLong nextId = new AtomicLong(0L);
}
