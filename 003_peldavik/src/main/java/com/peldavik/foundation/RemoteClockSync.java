/*
 * Keeps a clock aligned with a remote time source: a daemon thread polls the source at a fixed
 * interval, estimates the drift using half the round trip, and publishes it so that
 * syncedTimeMillis adds the latest drift to local time. The drift goes into one of two volatile
 * offset slots, chosen by the sign of syncMarker, and readers take one snapshot of the marker to
 * choose a slot. Synced time never drops below the magnitude of the marker, which is the synced
 * time at the last update. start must run before shutdown, since shutdown interrupts the thread
 * that start creates.
 */
package com.peldavik.foundation;

import com.google.common.base.Preconditions;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.instrumentation.metrics.Histogram;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.util.concurrent.TimeUnit;

/** A time gate keeper that synchronizes the time to a remote source */
class RemoteClockSync implements Clock, Runnable {
  /**
   * Gauges hold the latest drift, round-trip time and sync timestamp after each accepted sync.
   */
  private static final Gauge driftGauge =
      new Gauge(
          "/timesync/current_drift",
          Metrics$MetricDescription$Unit.MILLISECONDS,
          "Current drift vs registry clock");
  private static final Gauge syncRttGauge =
      new Gauge(
          "/timesync/last_sync_rtt",
          Metrics$MetricDescription$Unit.MILLISECONDS,
          "RTT for last sync rpc");
  private static final Gauge lastSyncGauge =
      new Gauge(
          "/timesync/last_sync", Metrics$MetricDescription$Unit.MILLISECONDS, "Last successful sync");

  // Metrics to look for clock drift issues.
  private static final long[] bucketBounds = { 0, 10, 20, 50, 100, 200, 250,
      500, 1000 };
  /**
   * Records how far the drift moved between consecutive accepted syncs, bucketed by the bounds
   * above.
   */
  private static final Histogram driftDeltaHistogram =
      new Histogram(
          "/timesync/current_drift_update_delta",
          "Histogram of current_drift update delta ms, "
          + "high deltas can be problematic and are the"
          + "result of sudden clock changes",
          bucketBounds,
          Metrics$MetricDescription$Unit.MILLISECONDS);
  private static final int largeDriftThresholdMs = 100;
  /**
   * Counts syncs whose drift moved by more than largeDriftThresholdMs.
   */
  private static final Counter2 largeDriftCounter =
      new Counter2(
          "/timesync/large_drift_counter",
          Metrics$MetricDescription$Unit.NO_UNIT,
          "Number of times a service observed a large change of more than "
          + largeDriftThresholdMs
          + " ms of the "
          + "local clock, compared to the time authority.");

  // drop sync if it takes longer than macResyncRtt
  private static final TimeConstant macResyncRtt = new TimeConstant(
      "timesync.mac_resync_rtt", 10, TimeUnit.MILLISECONDS);

  private final TimeSource source;
  private final int syncIntervalMs;
  private Thread syncThread;

  /**
   * The sign picks the active offset slot (negative selects backwardOffset, zero or positive
   * selects forwardOffset); the magnitude is the synced time when that slot was filled.
   */
  volatile long syncMarker = 0;
  private volatile long forwardOffset = 0;
  private volatile long backwardOffset = 0;

  RemoteClockSync(TimeSource source, int syncIntervalMs) {
    // A non-positive interval throws IllegalArgumentException.
    Preconditions.checkArgument(syncIntervalMs > 0,
        "Interval between two time syncs to the DIR must be >0 "
        + "(in seconds)");
    this.syncIntervalMs = syncIntervalMs;
    this.source = source;
  }

  public void start() {
    syncThread = new Thread(this, "TimeSync");
    // As a daemon, the sync thread does not keep the JVM alive.
    syncThread.setDaemon(true);
    syncThread.start();
  }

  @Override
  public void run() {
    Logging.logMessage(Logging.LEVEL_INFO, this, "TimeSync is running, remote sync every %d ms", syncIntervalMs);
    // Each pass catches its own failures, so the loop ends only on interruption; an interrupt
    // raised during syncOnce leaves the flag set, and the next sleep then throws at once.
    while (true) {
      syncOnce();
      try {
        Thread.sleep(syncIntervalMs);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
  }

  @Override
  public void shutdown() {
    syncThread.interrupt();
    try {
      syncThread.join();
    } catch (InterruptedException e) {
      // If the caller is interrupted while joining, the flag is restored and the method returns
      // without waiting for the thread.
      Thread.currentThread().interrupt();
    }
  }

  /** Get time from coordinator service, computes RTT & updates clock drift. */
  private void syncOnce() {
    try {
      long localTimestamp = System.currentTimeMillis();
      // Read through the current marker, this is the drift that was in effect before this sync.
      long prevClockDrift = selectOffset(syncMarker);
      long remoteTime = source.getTimeMillis();
      // A non-positive remote time is ignored without touching any metric.
      if (remoteTime <= 0) {
        return;
      }
      long localResponseTimestamp = System.currentTimeMillis();
      // The cast to int assumes the call takes less than about 24 days.
      int rtt = (int) (localResponseTimestamp - localTimestamp);
      syncRttGauge.setIntValue(rtt);
      // With the default of 10 ms, a reply slower than 10 ms is discarded and a reply slower than
      // 5 ms is only logged.
      if (rtt > macResyncRtt.getInMs()) {
        Logging.logMessage(Logging.LEVEL_WARN, this, 
            "Ignored time synchronization message because time source took too long to respond (%d ms)", rtt);
        return;
      }
      if (rtt > macResyncRtt.getInMs() / 2) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Clock synchronization is slow: %d ms", rtt);
      }
      // Example: request sent at local 1000, reply at 1008 (rtt 8), remote time 5000 gives 5000 +
      // 4 - 1008 = 3996 ms; rtt / 2 uses integer division.
      long currentClockDrift = remoteTime + rtt / 2 - localResponseTimestamp;
      updateOffset(currentClockDrift);

      long deltaDrift = Math.abs(prevClockDrift - currentClockDrift);
      driftDeltaHistogram.record(deltaDrift);
      if (deltaDrift > largeDriftThresholdMs) {
        largeDriftCounter.increment();
      }

      driftGauge.setValue(currentClockDrift);
      lastSyncGauge.setValue(localResponseTimestamp);

      // A previous drift of 0, as on the first successful sync, skips the warnings, but the
      // metrics above are already updated.
      if (prevClockDrift == 0) {
        return;
      }
      // With the default threshold, a change above 20 ms logs a strange-drift warning and a change
      // between 11 and 20 ms logs a plain warning.
      if (deltaDrift > 2 * macResyncRtt.getInMs()) {
        Logging.logMessage(Logging.LEVEL_WARN, 
            this,
            "STRANGE DRIFT CHANGE from %d to %d",
            prevClockDrift,
            currentClockDrift);
      } else if (deltaDrift > macResyncRtt.getInMs()) {
        Logging.logMessage(Logging.LEVEL_WARN, 
            this,
            "Global clock drift changed by %d ms",
            deltaDrift);
      }
    } catch (Exception e) {
      // Any failure is logged and the next attempt follows after the normal interval.
      Logging.logMessage(Logging.LEVEL_INFO, this, 
          "Could not retrieve current time from registry: %s", e);
    }
  }

  /** Gets system nanoTime. */
  @Override
  public long nanoTime() {
    return System.nanoTime();
  }

  /** Gets system time. */
  @Override
  public long localTimeMillis() {
    return System.currentTimeMillis();
  }

  @Override
  public long syncedTimeMillis() {
    // The result passes through adjustedTime, so it cannot fall below the synced time of the last
    // offset switch.
    return adjustedTime(localTimeMillis());
  }

  @Override
  public void setClock(long timeMs) {
    throw new IllegalArgumentException("setClock not supported for synced clock");
  }

  @Override
  public void advanceClockMs(long deltaMsecs) {
    throw new IllegalArgumentException("advanceClockMs not supported for synced clock");
  }

  void updateOffset(long offset) {
    // The slot that is not currently selected is written first and the marker is flipped
    // afterwards, so a reader holding the old marker still reads an unchanged offset. The first
    // call, with the marker at 0, takes the else branch.
    if (syncMarker < 0) {
      forwardOffset = offset;
      // syncedTimeMillis is evaluated before the flip, so the marker records the synced time under
      // the previous offset.
      syncMarker = syncedTimeMillis();
    } else {
      backwardOffset = offset;
      syncMarker = -syncedTimeMillis();
    }
  }

  long adjustedTime(long time) {
    // Local read/write of syncMarker and to local variables ensures that local calculation of
    // the correct synced time is consistent.
    long marker = syncMarker;
    // Example: a marker of -1000, a backwardOffset of -50 and a local time of 1020 give 970, which
    // the max below raises to 1000.
    long adjustedTime = time + selectOffset(marker);
    
    return Math.max(Math.abs(marker), adjustedTime);
  }

  private long selectOffset(long marker) {
    // A marker of 0 selects forwardOffset, which starts at 0, so synced time equals local time
    // until the first update.
    return marker < 0 ? backwardOffset : forwardOffset;
  }

}
