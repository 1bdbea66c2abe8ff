package kd;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SVGA parser's shared state: [b] numbers its worker threads.
 */
public final class l_2 {
    public static final AtomicInteger b = new AtomicInteger(0);

    private l_2() {
    }
}
