package com.peldavik.task.throttle;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The requests one task has in flight. Closing the registry cancels them, so their responses are
 * dropped and queued ones are never sent.
 */
public class LocalRegistry {
    private final Set<LimitedRequest> inFlight = ConcurrentHashMap.newKeySet();
    private final AtomicLong failures = new AtomicLong();
    private volatile boolean closed;

    void add(LimitedRequest request) {
        if (closed) {
            request.cancel();
        }
        inFlight.add(request);
    }

    void remove(LimitedRequest request) {
        inFlight.remove(request);
    }

    void recordFailure() {
        failures.incrementAndGet();
    }

    /** Requests of this registry that ended with an error. */
    public long getFailureCount() {
        return failures.get();
    }

    public void close() {
        closed = true;
        for (LimitedRequest request : inFlight) {
            request.cancel();
        }
        inFlight.clear();
    }

    @Override
    public String toString() {
        return "requests in flight: " + inFlight.size() + ", failed: " + failures.get();
    }
}
