/*
 * Builds per-volume dynamic info by combining usage from the accounting database with values from
 * metric stats. The constructor creates and registers eight MetricStat instances, some wrapped in
 * a Grouping by device id or volume UUID; the lookup methods then read them with string keys.
 * Database metrics are looked up with MetricKeys.databaseKey of the volume UUID, while replication
 * and last access metrics use the volume-uuid= prefix plus the UUID. Optional proto fields are set
 * only when data exists, except that database sizes are reported as zero when a primary device is
 * known but the size metric is missing.
 */
package com.peldavik.registry.service;

import com.google.protobuf.ByteString;
import com.peldavik.db.MetricKeys;
import com.peldavik.instrumentation.expression.Grouping;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.metrics.stat.MetricStat;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationProgress;
import com.peldavik.proto.DIRVOLUMES$DynamicVolumeInfo;
import com.peldavik.proto.DIRVOLUMES$DynamicVolumeInfo$Builder;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationProgress$Builder;
import com.peldavik.registry.accounting.DeviceFileStats;
import com.peldavik.registry.database.dao.QuotaPoolDatabase;

import java.util.Collection;

/**
 * Provides data about volume usage from several sources and exposes it in a nice
 * format.
 */
public class VolumeUsageInfoProvider implements DynamicVolumeInfoSource {
  private final QuotaPoolDatabase accountingDb;
  /**
   * Forms lookup keys for metrics labelled by volume UUID, e.g. UUID abc gives the key
   * volume-uuid=abc.
   */
  private static final String volumeUuidPrefix = "volume-uuid=";
  private static final String volumeUuidKey = "volume-uuid";

  /**
   * Looked up with the database key and treated as valid only when positive.
   */
  private final MetricStat primaryDeviceIdStat;
  private final MetricStat asyncConnectedStat;
  private final MetricStat asyncDispatchedCopyTasksStat;
  private final MetricStat asyncQueuedCopyTasksStat;
  private final MetricStat lowestSyncedMtimeStat;
  private final MetricStat checkpointSizeStat;
  private final MetricStat logSizeStat;
  private final MetricStat lastAccessTimestampStat;

  public VolumeUsageInfoProvider(QuotaPoolDatabase accounting, MetricSource metrics) {
    this.accountingDb = accounting;

    this.primaryDeviceIdStat = new MetricStat(
        metrics.getMetric("/db/replication/primary_device_id", "db"));
    metrics.register(this.primaryDeviceIdStat);

    this.asyncConnectedStat = new MetricStat(
        metrics.getMetric("/async_replication/volume/connected", volumeUuidKey));
    metrics.register(this.asyncConnectedStat);

    this.asyncDispatchedCopyTasksStat = new MetricStat(
        metrics.getMetric("/async_replication/volume/dispatched_copytasks", volumeUuidKey));
    metrics.register(this.asyncDispatchedCopyTasksStat);

    this.asyncQueuedCopyTasksStat = new MetricStat(
        metrics.getMetric("/async_replication/volume/queued_copytasks", volumeUuidKey));
    metrics.register(this.asyncQueuedCopyTasksStat);

    this.lowestSyncedMtimeStat = new MetricStat(
        metrics.getMetric("/async_replication/volume/lowest_synced_mtime", volumeUuidKey));
    metrics.register(this.lowestSyncedMtimeStat);

    // Checkpoint and log size metrics carry device-id and db labels and are wrapped in a Grouping
    // over device-id, then looked up by database key.
    this.checkpointSizeStat = new MetricStat(
        new Grouping(
            metrics.getMetric("/db/checkpoint/total_checkpoints_size", "device-id", "db"),
            "device-id"));
    metrics.register(this.checkpointSizeStat);

    this.logSizeStat = new MetricStat(
        new Grouping(
            metrics.getMetric("/db/storage/total_logs_size", "device-id", "db"),
            "device-id"));
    metrics.register(this.logSizeStat);

    this.lastAccessTimestampStat = new MetricStat(
      new Grouping(metrics.getMetric("/mrc/volume/last_access_timestamp", volumeUuidKey),
          volumeUuidKey));
    metrics.register(this.lastAccessTimestampStat);
  }

  @Override
  public long getVolumeMetric(ByteString volumeUuid) {
    // A missing value defaults to 0.0, so an unknown volume reports 0; the Double is truncated to
    // a long.
    return ((Double) lastAccessTimestampStat
        .getValue(volumeUuidPrefix + volumeUuid.toStringUtf8(), 0.0)).longValue();
  }

  @Override
  public DIRVOLUMES$DynamicVolumeInfo getDynamicVolumeInfo(ByteString volumeUuid) {
    DIRVOLUMES$DynamicVolumeInfo$Builder builder = DIRVOLUMES$DynamicVolumeInfo.newBuilder();
    DeviceFileStats usage = accountingDb.getVolumeUsage(volumeUuid);
    if (usage != null) {
      // Physical and allocated bytes are summed across the HDD, SSD and NVMe tiers, e.g. 10 + 20 +
      // 0 gives 30.
      long physical = usage.getHddPhysicalBytes() + usage.getSsdPhysicalBytes()
          + usage.getNvmePhysicalBytes();
      long logical = usage.getLogicalBytes();
      long allocated = usage.getHddAllocatedBytes() + usage.getSsdAllocatedBytes()
          + usage.getNvmeAllocatedBytes();
      builder.setBytesUsed(physical);
      builder.setLogicalBytesUsed(logical);
      builder.setAllocatedBytesUsed(allocated);
      builder.setDirCount(usage.getDirectoryCount());
      builder.setFileCount(usage.getFileCount());
      // The error count field is left unset unless at least one file has an error.
      if (usage.getErrorCount() > 0) {
        builder.setFileWithErrorCount(usage.getErrorCount());
      }
    }

    // A null spread leaves the device spread list empty.
    Collection spread = accountingDb.getDeviceSpread(volumeUuid);
    if (spread != null) {
      builder.addAllDeviceSpread(spread);
    }

    String volumeUuidString = volumeUuid.toStringUtf8();
    String keyString = MetricKeys.databaseKey(volumeUuidString);

    Double primaryDbId = (Double) primaryDeviceIdStat.getValue(keyString);
    // A missing or non-positive primary device id counts as no primary database device.
    boolean hasPrimaryDbDevice = primaryDbId != null && primaryDbId > 0;
    if (hasPrimaryDbDevice) {
      builder.setPrimaryDeviceId(primaryDbId.longValue());
    }

    Double checkpointSize = (Double) checkpointSizeStat.getValue(keyString);
    if (checkpointSize != null) {
      builder.setTotalDatabaseCheckpointSize(checkpointSize.longValue());
    } else if (hasPrimaryDbDevice) {
      builder.setTotalDatabaseCheckpointSize(0);
    }

    Double logSize = (Double) logSizeStat.getValue(keyString);
    if (logSize != null) {
      builder.setTotalDatabaseLogSize(logSize.longValue());
    } else if (hasPrimaryDbDevice) {
      builder.setTotalDatabaseLogSize(0);
    }

    String volumeKeyString = volumeUuidPrefix + volumeUuidString;
    Double connected = (Double) asyncConnectedStat.getValue(volumeKeyString);
    // Async replication progress is reported only when the connected metric exists for the volume.
    if (connected != null) {
      Double dispatched = (Double) asyncDispatchedCopyTasksStat.getValue(volumeKeyString);
      Double queued = (Double) asyncQueuedCopyTasksStat.getValue(volumeKeyString);
      Double lowestSyncedMtime = (Double) lowestSyncedMtimeStat.getValue(volumeKeyString);

      DIRVOLUMES$AsyncReplicationProgress$Builder asyncProgress = DIRVOLUMES$AsyncReplicationProgress.newBuilder();
      // Counts as connected only when the metric value is exactly 1.0.
      asyncProgress.setConnected(connected == 1.0);
      // Files in progress are dispatched plus queued copy tasks, with a missing one counted as
      // zero; e.g. 3 dispatched and no queued metric gives 3, while both missing leaves the field
      // unset.
      if (dispatched != null || queued != null) {
        if (dispatched == null) {
          dispatched = 0.0;
        }
        if (queued == null) {
          queued = 0.0;
        }
        asyncProgress.setFilesInProgress(dispatched.longValue() + queued.longValue());
      }
      if (lowestSyncedMtime != null) {
        // The lowest synced mtime is reported as the timestamp up to which the volume is in sync,
        // truncated to a long.
        asyncProgress.setInSyncUpToTimestampS(lowestSyncedMtime.longValue());
      }
      builder.setAsyncReplicationProgress(asyncProgress);
    }

    return builder.build();
  }
}
