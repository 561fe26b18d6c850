/*
 * Hands out increasing PendingIntent request codes from one counter shared by all threads in the
 * process.
 */
package com.callerio.blackpinklyricswallpapers;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each new, so that intents differing only in extras are not
 * merged. They start at 1: AudioService's notification uses 0.
 */
public class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1);

    public static int next() {
        // getAndIncrement is atomic, so concurrent callers never receive the same code; after
        // Integer.MAX_VALUE it wraps to negative values.
        return next.getAndIncrement();
    }
}
