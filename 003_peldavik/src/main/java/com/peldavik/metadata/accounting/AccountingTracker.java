/*
 * Turns accumulated per-volume counter changes into the delay before the next accounting
 * publication. accumulate adds counters for tracked volumes into delta fields. computeNextInterval
 * turns those deltas into a capped proportion, records it in a bounded queue, clears the deltas
 * and derives the delay from the queue's average. The deltas are plain fields without
 * synchronization, so callers must keep accumulate and computeNextInterval from running at the
 * same time.
 */
package com.peldavik.metadata.accounting;

import com.google.common.collect.Queues;
import com.google.protobuf.ByteString;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.metadata.attributes.VolumeCounters;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Some Logic to determine when to publish the next accounting data.
 * 
 * With each accounting update we determine the changes relative to
 * configurable limits. The deltas are expressed as a proportion of the limits.
 * 
 * We record the largest proportion of changes; the next interval shrinks
 * with the average of the recorded proportions.
 */
public class AccountingTracker implements AccountingSink {

  /**
   * Capacity of the proportions queue, and so the number of recent proportions that are averaged.
   */
  private static final LongConstant RECORD_LENGTH = new LongConstant(
      "metadata.accounting.pubInterval.recordLength", 5);

  static final LongConstant MAX_DELTA_FILE_COUNT = new LongConstant(
      "metadata.accounting.pubInterval.maxDeltaFileCount", 10);

  static final LongConstant MAX_DELTA_ERROR_COUNT = new LongConstant(
      "metadata.accounting.pubInterval.maxDeltaErrorCount", 10);

  static final LongConstant MAX_DELTA_LOGICAL_SIZE = new LongConstant(
      "metadata.accounting.pubInterval.maxDeltaLogicalSize", 100000000);

  static final LongConstant MAX_DELTA_PHYSICAL_SIZE = new LongConstant(
      "metadata.accounting.pubInterval.maxDeltaPhysicalSize", 100000000);

  static final LongConstant MAX_DELTA_ALLOCATED_SIZE = new LongConstant(
      "metadata.accounting.pubInterval.maxDeltaAllocatedSize", 100000000);

  /**
   * Caps each recorded proportion. With the defaults, the average never exceeds 0.8, so the
   * interval never falls below 30000 * (1 - 0.8) = 6000 ms.
   */
  static final DoubleConstant MAX_DELTA_PROPORTION = new DoubleConstant(
      "metadata.accounting.pubInterval.maxDeltaProportion", 0.8);

  static final TimeConstant MAX_INTERVAL = new TimeConstant(
      "metadata.accounting.pubInterval.maxInterval", 30, TimeUnit.SECONDS);

  private VolumeSource volume;

  private ArrayBlockingQueue<Double> proportions =
      Queues.newArrayBlockingQueue((int) RECORD_LENGTH.get());

  private long deltaFileCount;
  private long deltaErrorCount;
  private long deltaLogicalBytes;
  private long deltaHddPhysicalBytes;
  private long deltaHddAllocatedBytes;
  private long deltaSsdPhysicalBytes;
  private long deltaSsdAllocatedBytes;
  private long deltaNvmePhysicalBytes;
  private long deltaNvmeAllocatedBytes;

  public void setVolume(VolumeSource volume) {
    this.volume = volume;
  }

  /**
   * Math.abs makes shrinking counts weigh the same as growing ones. Example with the defaults:
   * deltaFileCount 5 gives 5/10 = 0.5, and if the other ratios are smaller, 0.5 is recorded. With
   * a queue of [0, 0, 0, 0] the sum is 0.5 over 5 entries, giving 0.1, so the proportion is 0.9
   * and the result is 27000 ms. On the first call the queue holds only the new value, so the
   * division never sees size zero.
   */
  public long computeNextInterval() {
    double maxProportion = Math.min(Collections.max(Arrays.asList(
        Math.abs(deltaFileCount) / ((double) MAX_DELTA_FILE_COUNT.get()),
        Math.abs(deltaErrorCount) / ((double) MAX_DELTA_ERROR_COUNT.get()),
        Math.abs(deltaLogicalBytes) / ((double) MAX_DELTA_LOGICAL_SIZE.get()),
        Math.abs(deltaHddPhysicalBytes)
            / ((double) MAX_DELTA_PHYSICAL_SIZE.get()),
        Math.abs(deltaHddAllocatedBytes)
            / ((double) MAX_DELTA_ALLOCATED_SIZE.get()),
        Math.abs(deltaSsdPhysicalBytes)
            / ((double) MAX_DELTA_PHYSICAL_SIZE.get()),
        Math.abs(deltaSsdAllocatedBytes)
            / ((double) MAX_DELTA_ALLOCATED_SIZE.get()),
        Math.abs(deltaNvmePhysicalBytes)
            / ((double) MAX_DELTA_PHYSICAL_SIZE.get()),
        Math.abs(deltaNvmeAllocatedBytes)
            / ((double) MAX_DELTA_ALLOCATED_SIZE.get()))),
        MAX_DELTA_PROPORTION.get());
    double sum = 0;
    try {
      // Drops the oldest entries until there is room, so the following put never blocks.
      while (proportions.remainingCapacity() <= 0) {
        proportions.poll();
      }
      proportions.put(maxProportion);
      // Clears the deltas so the next call measures only changes made since this one.
      reset();
    } catch (InterruptedException e) {
      // offer() does not wait, and room was made above.
      proportions.offer(maxProportion);
      reset();
      Thread.currentThread().interrupt();
    }
    for (double d : proportions) {
      sum += d;
    }
    double proportion = 1 - sum / proportions.size();
    assert proportion >= 0 && proportion <= 1 : proportion;
    return (long) (MAX_INTERVAL.getInMs() * proportion);
  }

  public void reset() {
    deltaFileCount = 0;
    deltaErrorCount = 0;
    deltaLogicalBytes = 0;
    deltaHddPhysicalBytes = 0;
    deltaHddAllocatedBytes = 0;
    deltaSsdPhysicalBytes = 0;
    deltaSsdAllocatedBytes = 0;
    deltaNvmePhysicalBytes = 0;
    deltaNvmeAllocatedBytes = 0;
  }

  @Override
  public void accumulate(ByteString volumeUuid, VolumeCounters values) {
    // Nothing is counted until setVolume is called, and only ids in the source's set contribute.
    if (volume != null && volume.getVolumeIds().contains(volumeUuid)) {
      deltaFileCount += values.getFileCount();
      deltaErrorCount += values.getErrorCount();
      deltaLogicalBytes += values.getLogicalBytes();
      deltaHddPhysicalBytes += values.getHddPhysicalBytes();
      deltaHddAllocatedBytes += values.getHddAllocatedBytes();
      deltaSsdPhysicalBytes += values.getSsdPhysicalBytes();
      deltaSsdAllocatedBytes += values.getSsdAllocatedBytes();
      deltaNvmePhysicalBytes += values.getNvmePhysicalBytes();
      deltaNvmeAllocatedBytes += values.getNvmeAllocatedBytes();
    }
  }

  @SuppressWarnings("UnusedDeclaration")
  boolean hasChanges() {
    return (deltaFileCount != 0) || (deltaErrorCount != 0) ||
        (deltaLogicalBytes != 0) || (deltaHddPhysicalBytes != 0) ||
        (deltaHddAllocatedBytes != 0) || (deltaSsdPhysicalBytes != 0) ||
        (deltaSsdAllocatedBytes != 0) || (deltaNvmePhysicalBytes != 0) ||
        (deltaNvmeAllocatedBytes != 0);
  }
}
