/*
 * Counts up from 1 with an atomic integer, so concurrent callers never get the same id until it
 * overflows.
 */
package com.oblario.motuo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, e.g. request codes of PendingIntents.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
