/*
 * Hands out 1, 2, 3 and so on from one process-wide atomic counter, so two calls, even on
 * different threads, get different codes.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other, so each PendingIntent built with one stays apart.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT_ID.getAndIncrement();
    }
}
