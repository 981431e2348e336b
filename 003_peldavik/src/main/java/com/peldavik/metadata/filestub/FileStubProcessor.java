/*
 * Keeps an ordered set of stubs still awaiting resolution, each tied to the log sequence number
 * (LSN) where it appeared. From that set it derives a safe LSN: the point up to which nothing is
 * pending. initLsn must run before any update, because every comparison reads the three LSN
 * fields. addStub, removeStub and updateLastSeenLsn change the state under the object lock.
 * maybePersistState then writes the safe LSN through LogSequenceStore at most about once per
 * period, and persistState skips any write that would not advance it.
 */
package com.peldavik.metadata.filestub;

import com.google.protobuf.ByteString;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$LogSequenceNumber;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.db.log.LogSequenceNumber;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Tracks unresolved file stubs and periodically persists the LSN up to which
 * all stubs have been resolved.
 */
public class FileStubProcessor {
  private static final TimeConstant UPDATE_LSN_PERIOD = new TimeConstant("fileStubCopyPersistentStateUpdater.updateLsnPeriod", 30,
          TimeUnit.SECONDS);
  private static final Metric UNRESOLVED_STUBS_METRIC = new Metric("/file_stub_resolver/unresolved_stubs", Metrics$MetricDescription$Unit.NO_UNIT,
          "Number of currently unresolved stubs that we know of.");

  private final LogSequenceStore store;
  private final String volumeUuid;

  private final Counter2 metrics;
  /**
   * A TreeSet keeps elements in PendingStub's natural ordering, so first() is the lowest element,
   * which updateSafeLsn compares against.
   */
  private final SortedSet<PendingStub> pendingStubs;

  /**
   * Last LSN written to the store; persistState only writes a strictly higher value.
   */
  private LogSequenceNumber lastPublishedLsn;
  /**
   * Highest LSN reported so far; it becomes the safe LSN once no stubs are pending.
   */
  private LogSequenceNumber highestSeenLsn;
  private LogSequenceNumber safeLsn;

  private long lastUpdateMs;

  public FileStubProcessor(LogSequenceStore store, String volumeUuid, String label) {
    this.store = store;
    this.volumeUuid = volumeUuid;
    this.metrics = UNRESOLVED_STUBS_METRIC.forLabel(label);

    this.pendingStubs = new TreeSet<>();

    this.lastUpdateMs = TimeSync.getMillis();
  }

  public void initLsn(LogSequenceNumber lsn) {
    lastPublishedLsn = lsn;
    highestSeenLsn = lsn;
    safeLsn = lsn;
  }

  public void shutdown() {
    metrics.set(0);
  }

  /**
   * Duplicates are caught only when assertions are enabled; otherwise the set stays unchanged but
   * the metric still increments.
   */
  public synchronized void addStub(LogSequenceNumber lsn, long fileNumber) {
    boolean success = pendingStubs.add(new PendingStub(lsn, fileNumber));
    assert success : "Stub already known " + lsn + " " + fileNumber;

    metrics.increment();
  }

  /**
   * The metric is decremented even when the stub was not in the set, unless assertions stop the
   * call first.
   */
  public synchronized void removeStub(LogSequenceNumber lsn, long fileNumber) {
    boolean success = pendingStubs.remove(new PendingStub(lsn, fileNumber));
    assert success : "Stub not known " + lsn + " " + fileNumber;

    updateSafeLsn(lsn);

    metrics.decrement();
  }

  public synchronized void updateLastSeenLsn(LogSequenceNumber lsn) {
    assert highestSeenLsn.compareTo(lsn) < 0 : "Received lastSeenLsn " + lsn + " that was not higher than highestSeenLsn " + highestSeenLsn;

    highestSeenLsn = lsn;

    maybePersistState();
  }

  private synchronized void updateSafeLsn(LogSequenceNumber newLsn) {
    // Example: with stubs pending at LSN 5 and 9, removing one at 3 sets safeLsn to 3. Removing
    // one at 7 leaves safeLsn alone and only raises highestSeenLsn to 7 if it was lower.
    if (pendingStubs.isEmpty() || newLsn.compareTo(pendingStubs.first().lsn) < 0) {
      // No pending stub lies at or before newLsn, so everything up to it is resolved.
      safeLsn = newLsn;
    } else if (highestSeenLsn.compareTo(newLsn) < 0) {
      // Stubs at or before newLsn are still pending; only remember the highest LSN seen.
      highestSeenLsn = newLsn;
    }

    maybePersistState();
  }

  private synchronized LogSequenceNumber computeSafeLsn() {
    // Example: with no stubs pending, safeLsn 4 and highestSeenLsn 10, this returns 10. If any
    // stub is pending it returns 4.
    if (!pendingStubs.isEmpty() || safeLsn.compareTo(highestSeenLsn) >= 0) {
      return safeLsn;
    } else {
      return highestSeenLsn;
    }
  }

  private void maybePersistState() {
    long now = TimeSync.getMillis();

    // Example: with lastUpdateMs 1000 and the 30-second default, a persist happens once now
    // exceeds 31000. The timestamp advances even when persisting failed, so a failure waits a full
    // period before the next try.
    if (lastUpdateMs + UPDATE_LSN_PERIOD.getInMs() < now) {
      try {
        persistState();
      } catch (Exception e) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Could not update file stub processing state of volume %s: %s", volumeUuid, e);
      }
      lastUpdateMs = now;
    }
  }

  void persistState() {
    LogSequenceNumber safeLsn = computeSafeLsn();
    // Returning on an equal or lower value keeps the persisted LSN from moving backwards.
    if (safeLsn.compareTo(lastPublishedLsn) <= 0) {
      return;
    }

    MRCDATAMODEL$LogSequenceNumber msg = MRCDATAMODEL$LogSequenceNumber.newBuilder()
            .setEpochNo(safeLsn.getEpochNo())
            .setSequenceNo(safeLsn.getSequenceNo())
            .build();

    store.writeLsn(ByteString.copyFromUtf8(volumeUuid), msg);

    // Updated only after writeLsn returns, so a thrown write leaves it unchanged and a later call
    // writes again.
    lastPublishedLsn = safeLsn;
  }
}
