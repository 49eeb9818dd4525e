package com.ixlerel.dev5820.app63127;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one each call, so that PendingIntents do not
 * replace each other.
 */
public final class RequestCodes {
    /**
     * Starts at 1000, so the first code is 1001. Counting restarts in each new process.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
