package com.mivorio.dev914781.app1048481;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents. Seeded from the clock so that a restarted process does not reuse old ones. */
public class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        return NEXT.incrementAndGet();
    }
}
