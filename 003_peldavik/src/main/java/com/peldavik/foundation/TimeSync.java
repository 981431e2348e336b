/*
 * Process-wide access point to a single Clock held in a static field. A start method installs it:
 * a started RemoteClockSync fed by a TimeSource, a LocalClock, or an ArtificialTimeSource. A
 * second start is ignored, except that the artificial start resets the installed clock to 0.
 * shutdown stops and clears the clock so another can be started. Readers and setters delegate to
 * the installed clock; only getMillis and getNanos fall back to system time when none is
 * installed, and the rest throw RuntimeException.
 */
package com.peldavik.foundation;

import static com.peldavik.foundation.logging.Logging.LEVEL_DEBUG;
import static com.peldavik.foundation.logging.Logging.logError;
import static com.peldavik.foundation.logging.Logging.logMessage;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public final class TimeSync {

    private static Clock instance = null;

    public static void startSync(TimeSource source, int rttSeconds) {
        if (instance != null) {
            logMessage(LEVEL_DEBUG, null, "time sync already running");
            return;
        }
        RemoteClockSync clockSync = new RemoteClockSync(source, rttSeconds);
        clockSync.start();
        instance = clockSync;
    }

    public static void startSystemClock() {
        if (instance != null) {
            logMessage(LEVEL_DEBUG, null, "time sync already running");
            return;
        }
        instance = new LocalClock();
    }

    public static void startArtificialClock() {
        if (instance != null) {
            logMessage(LEVEL_DEBUG, null, "time sync already running, resetting");
            // The installed clock is kept whatever its kind, and only setClock(0) is applied to
            // it.
            instance.setClock(0);
            return;
        }
        instance = new ArtificialTimeSource();
    }

    public static void shutdown() {
        if (instance != null) {
            instance.shutdown();
            instance = null;
        }
    }

    private static Clock current() {
        if (instance == null) {
            throw new java.lang.RuntimeException("TimeSync not initialized!");
        }
        return instance;
    }

    /**
     * The catch also covers runtime exceptions thrown by localTimeMillis itself, answering with
     * System.currentTimeMillis.
     */
    public static long getMillis() {
        try {
            return current().localTimeMillis();
        } catch (RuntimeException e) {
            logMessage(LEVEL_DEBUG, TimeSync.class, "No TimeSync yet, using system time. Error was: %s", e);
            return System.currentTimeMillis();
        }
    }

    public static long getNanos() {
        try {
            return current().nanoTime();
            // we need to handle exceptions here, because in some places the time sync is not initialized when calling this
        } catch (RuntimeException e) {
            logError(LEVEL_DEBUG, TimeSync.class, "No TimeSync yet, using system time", e);
            // The fallback has a different origin from an installed clock's nanos: an artificial
            // clock at 5 ms gives 5,000,000.
            return System.nanoTime();
        }
    }

    /**
     * Returns syncedTimeMillis unchanged; getMillisFromMicros divides the same value by 1000, so
     * 5,000 gives 5.
     */
    public static long getMicros() {
        return current().syncedTimeMillis();
    }

    public static long getMillisFromMicros() {
        return current().syncedTimeMillis() / 1000;
    }

    /** Local clock time; the same as getMillis(). */
    public static long getLocalTimeMillis() {
        return getMillis();
    }

    /** Time of the reference clock, in milliseconds. */
    public static long getSyncedTimeMillis() {
        return current().syncedTimeMillis();
    }

    /** Time of the reference clock, in whole seconds. */
    public static long currentTimeSeconds() {
        return getSyncedTimeMillis() / 1000;
    }

    public static long nowInSeconds() {
        return currentTimeSeconds();
    }

    public static ZonedDateTime nowDateTime() {
        // Treats the getMicros value as epoch milliseconds and places it in the JVM's default
        // zone.
        return Instant.ofEpochMilli(getMicros()).atZone(ZoneId.systemDefault());
    }

    public static void setMillis(long currentTimeMillis) {
        current().setClock(currentTimeMillis);
    }

    public static void advanceSeconds(long deltaSeconds) {
        // Seconds are converted to milliseconds before delegating, so 3 becomes 3000; the
        // artificial clock requires the result to be positive.
        current().advanceClockMs(1000 * deltaSeconds);
    }

    public static void advanceMillis(long deltaMillis) {
        current().advanceClockMs(deltaMillis);
    }
}
