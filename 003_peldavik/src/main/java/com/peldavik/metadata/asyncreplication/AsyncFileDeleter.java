/*
 * Holds the pending file deletions of one volume in a skip-list map keyed by log sequence number,
 * and runs a DeleteJobRunner on the shared executor with a fixed delay between runs. enqueue and
 * addJob insert a job only if its sequence number is new. takeReadyJob hands out the lowest-keyed
 * job that is not waiting for a retry. A gauge labelled with the volume UUID follows the queue
 * size, and shutdown stops later runs and drops the queue and its gauge label.
 */
package com.peldavik.metadata.asyncreplication;

import com.google.common.collect.Lists;
import com.peldavik.client.JniClient;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.TimeSync;
import com.peldavik.monitoring.metrics.LabeledGauge;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.db.log.LogSequenceNumber;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AsyncFileDeleter {
  public static final LabeledGauge QUEUED_DELETE_TASKS =
    new LabeledGauge("/async_replication/volume/queued_deletetasks",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of currently queued delete tasks.");

  private static final String volumeUuidPrefix = "volume-uuid=";
  public static final TimeConstant startDeleteJobsPeriod = new TimeConstant(
          "asyncCopyFileDataDeleter.startDeleteJobsPeriod", 50, TimeUnit.MILLISECONDS);

  private final String volumeUuid;
  private final ScheduledExecutorService executor;
  private final JniClient client;
  private final String volumeUuidTag;
  private final ScheduledFuture scheduledFuture;
  private final ConcurrentSkipListMap pendingJobs;

  public AsyncFileDeleter(String volumeUuid, ScheduledExecutorService executor, JniClient client, long firstDelay) {
    this.executor = executor;
    this.client = client;
    this.volumeUuid = volumeUuid;
    this.volumeUuidTag = volumeUuidPrefix + volumeUuid;
    this.pendingJobs = new ConcurrentSkipListMap();
    // The first run starts after firstDelay ms, and each later run starts startDeleteJobsPeriod
    // (50 ms by default) after the previous one finishes.
    scheduledFuture = this.executor.scheduleWithFixedDelay(new DeleteJobRunner(this, this),
                firstDelay, startDeleteJobsPeriod.getInMs(), TimeUnit.MILLISECONDS);
  }

  public void shutdown() {
    // Passing false does not interrupt a run that is already in progress.
    scheduledFuture.cancel(false);
    pendingJobs.clear();
    QUEUED_DELETE_TASKS.remove(new String[]{volumeUuidTag});
  }

  public void enqueue(LogSequenceNumber lsn, long storagePolicy, FILEDATAMODEL$FileStorageDescriptor storageDescriptor) {
    addJob(new FileDeleteRetry(storageDescriptor, storagePolicy, lsn, 0, volumeUuid, client));
  }

  /** Removes and returns the first queued job that has no retry pending at the current time,
   * or null if there is none. */
  FileDeleteRetry takeReadyJob() {
    long now = TimeSync.getMillis();
    FileDeleteRetry job;
    // Iteration follows ascending key order, so the lowest ready sequence number is taken first;
    // jobs still waiting for a retry are skipped but stay queued.
    Iterator iterator = pendingJobs.values().iterator();
    while (iterator.hasNext()) {
      job = (FileDeleteRetry) iterator.next();
      if (!job.isRetryPending(now)) {
        QUEUED_DELETE_TASKS.decrement(volumeUuidTag, 1.0);
        iterator.remove();
        return job;
      }
    }
    return null;
  }

  /** Queues the job unless a job with the same log sequence number is already queued. */
  void addJob(FileDeleteRetry job) {
    assert(job.lsn != null);
    // A duplicate sequence number leaves both the queued job and the gauge unchanged.
    if (this.pendingJobs.putIfAbsent(job.lsn, job) == null) {
      QUEUED_DELETE_TASKS.increment(volumeUuidTag, 1.0);
    }
  }

  public Collection getJobs() {
    return Lists.newArrayList(pendingJobs.values());
  }
}
