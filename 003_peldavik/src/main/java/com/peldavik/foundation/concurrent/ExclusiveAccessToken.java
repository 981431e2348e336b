/*
 * Wraps a stamp taken from a MonitoredLock so a try-with-resources block releases exclusive access
 * on close; a failed unlock is passed to ErrorReporter.report instead of escaping, because close()
 * declares no exception.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.ErrorResponseException;

import java.io.Closeable;

public class ExclusiveAccessToken implements Closeable {

    private final MonitoredLock lock;
    private final long stamp;

    public ExclusiveAccessToken(MonitoredLock lock, long stamp) {
        this.lock = lock;
        this.stamp = stamp;
    }

    // closeable interface
    @Override
    public void close() {
        try {
            lock.unlockExclusive(stamp);
        } catch (ErrorResponseException e) {
            // close should never throw an exception
            ErrorReporter.report(e);
        }
    }

}
