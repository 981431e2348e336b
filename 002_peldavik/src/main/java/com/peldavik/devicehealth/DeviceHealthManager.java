/*
 * Decides whether a storage device counts as defective by reading per-device error counters from a
 * MetricSource. The constructor builds one ErrorThresholdCheck per counter, a SmartHealthCheck,
 * and two readers for the NVMe critical warning, and registers those readers with the same source.
 * checkDeviceHealth turns a numeric device id into a key such as "device-id=42" and asks each
 * check, in a fixed order, for a message. It then appends the NVMe warning text if the indicator
 * is set, and builds a DEFECTIVE result from the joined messages. getHealthMetricSample takes a
 * snapshot of four total counts, and isHealthChanged later compares the live counts with such a
 * snapshot.
 */
package com.peldavik.devicehealth;

import com.google.common.base.Strings;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.monitoring.reader.MetricReader;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class provides access to the health state of devices.
 */
public class DeviceHealthManager {
    /**
     * Shared proto default instance that is returned whenever no check reports a problem. Every
     * such call returns the same object, with all of its fields at their proto defaults.
     */
    public static final DIRDATAMODEL$StorageDevice$DeviceHealth defaultDeviceHealth = DIRDATAMODEL$StorageDevice$DeviceHealth.getDefaultInstance();
    /**
     * Label name used in metric lookups and as the prefix of device keys. ErrorThresholdCheck
     * passes the same literal to getMetric, so the two must stay equal.
     */
    private static final String DEVICE_ID_KEY = "device-id";

    /**
     * Builds the lookup key for one device; for example, id 42 gives "device-id=42". Every public
     * method derives its key this way, so all readers are queried with the same form.
     */
    private static String deviceIdFor(long deviceId) {
        return DEVICE_ID_KEY + "=" + deviceId;
    }

    /**
     * Backward-looking window for the windowed counters. ErrorThresholdCheck reads it in seconds,
     * so the default of 10 minutes becomes a 600-second window. It is package-visible because
     * ErrorThresholdCheck reads it directly.
     */
    static final TimeConstant metricWindow = new TimeConstant("healthManager.handleDefectiveDevices.metricWindowSize", 10L, TimeUnit.MINUTES);
    /**
     * Minimum counts below which a check treats its counter as zero. Each value is read with get()
     * only once, in the constructor, so a manager keeps the thresholds it was built with.
     */
    private final static IntegerConstant ioErrorThreshold = new IntegerConstant("device.threshold.ioError", 1);
    /**
     * Default of 5, unlike most thresholds here: up to four on-disk corruptions produce no message
     * and read as zero in samples.
     */
    static final IntegerConstant corruptedOnDiskDataThreshold = new IntegerConstant("device.threshold.corruptedOnDiskData", 5);
    private final static IntegerConstant dbStalledThreadsThreshold = new IntegerConstant("device.threshold.dbStalledThreads", 1);
    private final static IntegerConstant dbStalledDeviceThreshold = new IntegerConstant("device.threshold.dbStalledDevice", 1);
    private final static IntegerConstant osdStalledThreadsThreshold = new IntegerConstant("device.threshold.osdStalledThreads", 1);
    private final static IntegerConstant osdStalledDeviceThreshold = new IntegerConstant("device.threshold.osdStalledDevice", 1);
    private final static IntegerConstant readOnlyFsErrorsThreshold = new IntegerConstant("device.threshold.readOnlyFileSystemErrors", 1);
    private final static IntegerConstant unrecoveredReadErrorThreshold = new IntegerConstant("device.threshold.unrecoveredReadError", 1);
    private final static IntegerConstant corruptedInMemoryDataThreshold = new IntegerConstant("device.threshold.corruptedInMemoryData", 1);
    private final static IntegerConstant ext4EndBioIoErrorThreshold = new IntegerConstant("device.threshold.ext4EndBioIoError", 1);
    private final static IntegerConstant blkUpdateErrorThreshold = new IntegerConstant("device.threshold.blkUpdateError", 1);
    private final static IntegerConstant metadataIoErrorThreshold = new IntegerConstant("device.threshold.metadataIoErrorThreshold", 1);
    private final static IntegerConstant xfsDoForceShutdownThreshold = new IntegerConstant("device.threshold.xfsDoForceShutdownThreshold", 1);
    private final static IntegerConstant shutdownFsOnIoErrorThreshold = new IntegerConstant("device.threshold.shutdownFsOnIoErrorThreshold", 1);
    private final static IntegerConstant unmountFsErrorThreshold = new IntegerConstant("device.threshold.unmountFsErrorThreshold", 1);
    private final static IntegerConstant printReqErrorThreshold = new IntegerConstant("device.threshold.printReqErrorThreshold", 1);
    private final static IntegerConstant bufferIoErrorThreshold = new IntegerConstant("device.threshold.bufferIoErrorThreshold", 1);
    private final static IntegerConstant corruptionWarningThreshold = new IntegerConstant("device.threshold.corruptionWarningThreshold", 1);
    private final static IntegerConstant writebackErrorThreshold = new IntegerConstant("device.threshold.writebackErrorThreshold", 1);
    /**
     * Default of 5, so four or fewer NVMe IO timeout warnings in the window produce no message.
     */
    private final static IntegerConstant nvmeIoTimeoutWarningThreshold = new IntegerConstant("device.threshold.nvmeIoTimeoutWarningThreshold", 5);

    /**
     * One check per counter. Each holds a total-count reader and a windowed reader for the same
     * metric path.
     */
    private final ErrorThresholdCheck crcErrorCheck;
    private final ErrorThresholdCheck fileMetadataErrorCheck;
    private final ErrorThresholdCheck scrubCrcErrorCheck;
    private final ErrorThresholdCheck corruptedOnDiskDataCheck;
    private final ErrorThresholdCheck readOnlyFsErrorCheck;
    private final ErrorThresholdCheck ioErrorCheck;
    private final ErrorThresholdCheck corruptedDataCheck;
    private final ErrorThresholdCheck dbStalledThreadsCheck;
    private final ErrorThresholdCheck dbStalledDeviceCheck;
    private final ErrorThresholdCheck osdStalledThreadsCheck;
    private final ErrorThresholdCheck osdStalledDeviceCheck;
    private final ErrorThresholdCheck unrecoveredReadErrorCheck;
    private final ErrorThresholdCheck corruptedInMemoryDataCheck;
    private final ErrorThresholdCheck ext4EndBioIoErrorCheck;
    private final ErrorThresholdCheck blkUpdateErrorCheck;
    private final ErrorThresholdCheck metadataIoErrorCheck;
    private final ErrorThresholdCheck xfsForceShutdownCheck;
    private final ErrorThresholdCheck shutdownFsOnIoErrorCheck;
    private final ErrorThresholdCheck unmountFsErrorCheck;
    private final ErrorThresholdCheck printReqErrorCheck;
    private final ErrorThresholdCheck bufferIoErrorCheck;
    private final ErrorThresholdCheck corruptionWarningCheck;
    private final ErrorThresholdCheck writebackErrorCheck;
    private final ErrorThresholdCheck nvmeIoTimeoutWarningCheck;
    /**
     * Judged by its own ErrorCheck rather than a count threshold, and consulted last in
     * checkDeviceHealth.
     */
    private final ErrorCheck smartHealthCheck;
    /**
     * Numeric flag per device; a value above zero means a critical warning is active.
     */
    private final MetricReader nvmeCriticalWarningIndicator;
    /**
     * Text of that warning, read only when the indicator is set.
     */
    private final MetricReader nvmeCriticalWarningMessage;

    /**
     * Metric paths are fixed here. The first four checks use a literal threshold of 1, while the
     * others take the values of their constants at this moment.
     */
    public DeviceHealthManager(MetricSource dataWriter) {
        this.crcErrorCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/osd/storage/crc_error", 1, "Block-level CRC errors during IO");
        this.fileMetadataErrorCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/osd/storage/file_metadata_error", 1, "Internal file metadata errors");
        this.scrubCrcErrorCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/osd/storage/scrub_crc_error", 1, "Block-level CRC errors during scrub");
        this.corruptedOnDiskDataCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/osd/storage/corrupted_on_disk_data", 1, "Corrupted file metadata errors");
        this.readOnlyFsErrorCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/osd/storage/read_only_filesystem_error", readOnlyFsErrorsThreshold.get(), "Filesystem read only errors");
        this.ioErrorCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/osd/storage/io_error", ioErrorThreshold.get(), "I/O errors");
        // Reads the same path as corruptedOnDiskDataCheck but with the configurable threshold
        // (default 5). This is the one that checkDeviceHealth and the sample methods use.
        this.corruptedDataCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/osd/storage/corrupted_on_disk_data", corruptedOnDiskDataThreshold.get(), "File data corruptions");
        this.dbStalledThreadsCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/db/storage/stalled_threads", dbStalledThreadsThreshold.get(), "Stalled database operations");
        this.dbStalledDeviceCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/db/storage/stalled_device", dbStalledDeviceThreshold.get(), "Stalled database device");
        this.osdStalledThreadsCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/osd/storage/stalled_threads", osdStalledThreadsThreshold.get(), "Stalled file operations");
        this.osdStalledDeviceCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/osd/storage/stalled_device", osdStalledDeviceThreshold.get(), "Stalled data device");
        this.unrecoveredReadErrorCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/device/kernel/unrecovered_read_error", unrecoveredReadErrorThreshold.get(), "Unrecovered read errors");
        this.corruptedInMemoryDataCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter,"/device/kernel/corrupted_in_memory_data", corruptedInMemoryDataThreshold.get(), "Corrupted in-memory data");
        this.ext4EndBioIoErrorCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter,"/device/kernel/ext4_end_bio_io_error", ext4EndBioIoErrorThreshold.get(), "Number of I/O errors of type 'ext4_end_bio'");
        this.blkUpdateErrorCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter,"/device/kernel/blk_update_error", blkUpdateErrorThreshold.get(), "Number of errors of type 'blk_update_error'");
        this.metadataIoErrorCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter,"/device/kernel/metadata_io_error", metadataIoErrorThreshold.get(), "Metadata I/O errors");
        this.xfsForceShutdownCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter,"/device/kernel/xfs_do_force_shutdown", xfsDoForceShutdownThreshold.get(), "Number of errors of type 'xfs_do_force_shutdown'");
        this.shutdownFsOnIoErrorCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter,"/device/kernel/shutdown_fs_on_io_error", shutdownFsOnIoErrorThreshold.get(), "Shutting down filesystem errors");
        this.unmountFsErrorCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/device/kernel/unmount_fs_error", unmountFsErrorThreshold.get(), "Unmount the filesystem and rectify problems errors");
        this.printReqErrorCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/device/kernel/print_req_error", printReqErrorThreshold.get(), "Number of errors of type 'print_req_error'");
        this.bufferIoErrorCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/device/kernel/buffer_io_error", bufferIoErrorThreshold.get(), "Buffer I/O errors");
        this.corruptionWarningCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/device/kernel/corruption_warning", corruptionWarningThreshold.get(), "Corruption warning errors");
        this.writebackErrorCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/device/kernel/writeback_error", writebackErrorThreshold.get(), "Writeback errors");
        this.nvmeIoTimeoutWarningCheck = ErrorThresholdCheck.createWindowedCheck(dataWriter, "/device/kernel/nvme_io_timeout_warning", nvmeIoTimeoutWarningThreshold.get(), "NVME IO timeout warnings");

        this.smartHealthCheck = new SmartHealthCheck(dataWriter);

        // Both NVMe readers are looked up by the same device-id label as the counters and are
        // registered with the same source as the check readers.
        this.nvmeCriticalWarningMessage = new MetricReader(
            dataWriter.getMetric("/device/smart/nvme_critical_warning", DEVICE_ID_KEY));
        this.nvmeCriticalWarningIndicator = new MetricReader(
            dataWriter.getMetric("/device/smart/nvme_critical_warning_indicator", DEVICE_ID_KEY));
        dataWriter.register(this.nvmeCriticalWarningMessage);
        dataWriter.register(this.nvmeCriticalWarningIndicator);
    }

    /**
     * Message order follows the argument order below, so a report lists I/O errors first and SMART
     * last. Example: 3 I/O errors in the window with threshold 1, and nothing else, gives
     * DEFECTIVE with the report "I/O errors (3) exceeds threshold (1).".
     */
    public DIRDATAMODEL$StorageDevice$DeviceHealth checkDeviceHealth(long deviceId) {
        final String deviceKey = deviceIdFor(deviceId);
        List<String> errors = collectErrors(
            deviceKey,
            this.ioErrorCheck,
            this.corruptedDataCheck,
            this.dbStalledThreadsCheck,
            this.dbStalledDeviceCheck,
            this.osdStalledThreadsCheck,
            this.osdStalledDeviceCheck,
            this.readOnlyFsErrorCheck,
            this.unrecoveredReadErrorCheck,
            this.corruptedInMemoryDataCheck,
            this.ext4EndBioIoErrorCheck,
            this.blkUpdateErrorCheck,
            this.metadataIoErrorCheck,
            this.xfsForceShutdownCheck,
            this.shutdownFsOnIoErrorCheck,
            this.unmountFsErrorCheck,
            this.printReqErrorCheck,
            this.bufferIoErrorCheck,
            this.corruptionWarningCheck,
            this.writebackErrorCheck,
            this.nvmeIoTimeoutWarningCheck,
            this.smartHealthCheck
            );
        // The NVMe warning is appended after all check messages; a null or empty result adds
        // nothing.
        final String indicatorMessage = this.getIndicatorMessage(deviceKey);
        if (! Strings.isNullOrEmpty(indicatorMessage)) {
            errors.add(indicatorMessage);
        }
        // Any single message, even just the NVMe warning, is enough to mark the device DEFECTIVE.
        if (errors.isEmpty()) {
            return defaultDeviceHealth;
        } else {
            // Messages are joined with single spaces into one report string.
            return DIRDATAMODEL$StorageDevice$DeviceHealth.newBuilder()
                    .setHealthStatus(DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus.DEFECTIVE)
                    .setErrorReport(String.join(" ", errors))
                    .build();
        }
    }

    /**
     * Captures total counts rather than windowed ones, each already zeroed if it is below its
     * threshold, and stamps them with the current clock time. isHealthChanged compares live counts
     * against a sample like this.
     */
    public DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample getHealthMetricSample(long deviceId) {
        final String deviceKey = deviceIdFor(deviceId);
        return DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample
            .newBuilder()
            .setIoErrorCount(this.ioErrorCheck.getCount(deviceKey))
            .setCorruptedOnDiskDataCount(this.corruptedDataCheck.getCount(deviceKey))
            .setDataStalledThreadCount(this.osdStalledThreadsCheck.getCount(deviceKey))
            .setDbStalledThreadCount(this.dbStalledThreadsCheck.getCount(deviceKey))
            .setTimestampMs(Clock.nowMillis())
            .build();
    }

    /**
     * Returns true at the first of the four counts that is non-zero now and differs from the
     * sample. A count that falls back below its threshold is not a change: with threshold 5, a
     * sample of 6 and a live count of 4 reads as 0 and gives false. A null sample also gives
     * false.
     */
    public boolean isHealthChanged(long deviceId, DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample sample) {
        if (sample == null) {
            return false;
        }
        final String deviceKey = deviceIdFor(deviceId);
        final long ioErrorCount = this.ioErrorCheck.getCount(deviceKey);
        if (ioErrorCount > 0 && ioErrorCount != sample.getIoErrorCount()) {
            return true;
        }
        final long corruptedOnDiskDataCount = this.corruptedDataCheck.getCount(deviceKey);
        if (corruptedOnDiskDataCount > 0 && corruptedOnDiskDataCount != sample.getCorruptedOnDiskDataCount()) {
            return true;
        }
        final long dataStalledThreadCount = this.osdStalledThreadsCheck.getCount(deviceKey);
        if (dataStalledThreadCount > 0 && dataStalledThreadCount != sample.getDataStalledThreadCount()) {
            return true;
        }
        final long dbStalledThreadCount = this.dbStalledThreadsCheck.getCount(deviceKey);
        if (dbStalledThreadCount > 0 && dbStalledThreadCount != sample.getDbStalledThreadCount()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the warning text when the indicator is above zero, and a fallback text if no message
     * value exists. Otherwise it returns null; a missing indicator reads as 0.0.
     */
    private String getIndicatorMessage(final String deviceKey) {
        // If critical warning indicator is set on, a new error is created
        final int nvmeCriticalWarningIndicator = this.nvmeCriticalWarningIndicator.getValue(deviceKey, 0.0d).intValue();
        if (nvmeCriticalWarningIndicator > 0) {
            return this.nvmeCriticalWarningMessage.getValue(deviceKey, "Indicator active, but no message available");
        }
        return null;
    }

    /**
     * Returns a new mutable list, which checkDeviceHealth relies on when it appends the NVMe
     * message. Checks that return null are skipped.
     */
    private static List<String> collectErrors(final String deviceKey, final ErrorCheck... errorChecks) {
        List<String> errors = new ArrayList<>();
        for (ErrorCheck errorCheck : errorChecks) {
            final String message = errorCheck.getErrorMessage(deviceKey);
            if (message != null) {
                errors.add(message);
            }
        }
        return errors;
    }
}
