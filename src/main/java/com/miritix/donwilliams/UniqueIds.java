package com.miritix.donwilliams;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ for every call in this process, so PendingIntents do not replace
 * each other.
 */
final class UniqueIds {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private UniqueIds() {
    }

    static int nextId() {
        return nextId.getAndIncrement();
    }
}
