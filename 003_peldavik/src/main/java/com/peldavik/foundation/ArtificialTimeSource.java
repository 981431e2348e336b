/*
 * A hand-driven Clock for deterministic time: one millisecond counter starting at 0 supplies the
 * local, synced and nano readings, with nanos equal to millis × 1,000,000. It moves only through
 * setClock, which needs a non-negative value, or advanceClockMs, which needs a positive step; both
 * are checked by assertions and logged at debug level.
 */
package com.peldavik.foundation;

import static com.peldavik.foundation.logging.Logging.LEVEL_DEBUG;
import static com.peldavik.foundation.logging.Logging.logMessage;

class ArtificialTimeSource implements Clock {

    private long timeMillis = 0;

    @Override
    public long nanoTime() {
        return timeMillis * 1_000_000L;
    }

    @Override
    public long localTimeMillis() {
        return timeMillis;
    }

    @Override
    public long syncedTimeMillis() {
        return localTimeMillis();
    }

    @Override
    public void setClock(long millis) {
        assert (millis >= 0);
        timeMillis = millis;
        logMessage(LEVEL_DEBUG, this, "TimeSync: Set artificial time to %d ms", millis);
    }

    @Override
    public void advanceClockMs(long deltaMs) {
        assert (deltaMs > 0);
        timeMillis += deltaMs;
        logMessage(LEVEL_DEBUG, this, "TimeSync: Advanced artificial time by %d ms to %d ms", deltaMs, timeMillis);
    }

    @Override
    public void shutdown() {
    }
}
