/*
 * Publishes per-volume usage gauges while this replica is active. The lifecycle matches the device
 * exporter: onActiveChanged starts or cancels a fixed-delay job, and deactivation submits a clear.
 * Each run clears the three gauges and then sets logical bytes, file count and directory count for
 * each non-deleted volume that has usage stats. Values are keyed by the volume-uuid and tenant-id
 * labels.
 */
package com.peldavik.monitoring.export;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.TimingConstants;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.registry.accounting.DeviceFileStats;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.dao.PolicyLookup;
import com.peldavik.registry.database.dao.QuotaPoolDatabase;
import com.peldavik.registry.database.dao.VolumeStore;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * While this registry replica is primary, exports the usage of every volume (logical bytes,
 * files, directories) as metrics at the report interval, labeled with the volume's uuid and
 * tenant.
 */
public class VolumeInfoExporter implements DatabaseListener, Runnable {
    private static final Gauge logicalBytesMetric = new Gauge("/registry/volume/logical_bytes",
            Metrics$MetricDescription$Unit.BYTES, "Logical bytes stored in the volume");
    private static final Gauge fileCountMetric = new Gauge("/registry/volume/file_count",
            Metrics$MetricDescription$Unit.FILE_COUNT, "Files in the volume");
    private static final Gauge directoryCountMetric = new Gauge("/registry/volume/directory_count",
            Metrics$MetricDescription$Unit.FILE_COUNT, "Directories in the volume");

    private final VolumeStore volumes;
    private final QuotaPoolDatabase usage;
    private final ScheduledExecutorService executor;
    /**
     * The future is non-null exactly while the export job is scheduled; it is guarded by the
     * synchronized onActiveChanged.
     */
    private ScheduledFuture future;

    public VolumeInfoExporter(VolumeStore volumes, PolicyLookup policies, QuotaPoolDatabase usage,
            ScheduledExecutorService executor) {
        this.volumes = volumes;
        this.usage = usage;
        this.executor = executor;
    }

    @Override
    public synchronized void onActiveChanged(boolean isActive) {
        if (isActive && future == null) {
            // The first export runs at once, then again a full report interval after each run
            // finishes.
            future = executor.scheduleWithFixedDelay(this, 0,
                    TimingConstants.REPORT_INTERVAL.getInMs(), TimeUnit.MILLISECONDS);
        } else if (!isActive && future != null) {
            future.cancel(false);
            future = null;
            // The clear runs on the executor, after the periodic job has been cancelled.
            executor.execute(VolumeInfoExporter::clear);
        }
    }

    @Override
    public void run() {
        try {
            clear();
            for (DIRDATAMODEL$FilesystemVolume volume : volumes.getVolumes()) {
                // Volumes marked deleted get no metrics, and because the gauges were cleared
                // above, any earlier values for them are gone.
                if (volume.getDeleted()) {
                    continue;
                }
                // Usage is looked up by the UTF-8 bytes of the volume's uuid string.
                DeviceFileStats stats = usage.getVolumeUsage(ByteString.copyFromUtf8(volume.getUuid()));
                // A volume without usage stats is skipped, so it has no values until stats appear.
                if (stats == null) {
                    continue;
                }
                // Both labels go into one qualifier, so the same uuid under a different tenant id
                // would be a separate series.
                String[] labels = {"volume-uuid=" + volume.getUuid(), "tenant-id=" + volume.getTenantId()};
                logicalBytesMetric.set(labels, stats.getLogicalBytes());
                fileCountMetric.set(labels, stats.getFileCount());
                directoryCountMetric.set(labels, stats.getDirectoryCount());
            }
        } catch (RuntimeException | ErrorResponseException e) {
            Logging.logError(Logging.LEVEL_WARN, this, e);
        }
    }

    private static void clear() {
        logicalBytesMetric.clear();
        fileCountMetric.clear();
        directoryCountMetric.clear();
    }
}
